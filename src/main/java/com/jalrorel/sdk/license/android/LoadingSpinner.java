package com.jalrorel.sdk.license.android;

import java.util.Vector;

public class LoadingSpinner implements RequestHandle {
    static final Object lock = new Object();
    static AlertRequest currentRequest = null;
    private static Image shadeImage = null;
    static int loadingCount = 0;
    private static final int[] insets = new int[]{0, 0, 0, 0};
    static int selectedIndex = -1;
    static Callback pendingCallback = null;
    static Callback resultCallback = null;
    Application application = null;
    final Vector requests = new Vector();
    private int width = 0;
    private int height = 0;
    private boolean active = false;
    private int angle = 0;

    public LoadingSpinner(Application application) {
        this.application = application;
    }

    void removeRequest(AlertRequest request) {
        synchronized (this.requests) {
            this.requests.removeElement(request);
        }
    }

    @Override
    public Task emptyRequest(int size, int capacity, int pad, int margin, int pixelDensity, Callback callback, Callback callback2) {
        return null;
    }

    @Override
    public Task emptyBatchRequest(int coneType, BatchEntry[] scale, Callback status) {
        return null;
    }

    @Override
    public Task addRequest(CachedResource typeValue, int position, int pivotDepth, int pivot, Callback superTypeValue, Callback response) {
        AlertRequest task = new AlertRequest(this, 8, null, null, typeValue, response, superTypeValue);
        synchronized (this.requests) {
            this.requests.addElement(task);
        }
        return task;
    }

    @Override
    public Task queueChunkedRequest(StringValue userData, StringValue stringValue2, Param[] e2, int context, Callback anInt1term) {
        String plain = userData == null ? null : userData.text;
        String plain1 = stringValue2 == null ? null : stringValue2.text;
        FormScreen type = new FormScreen(plain);
        if (plain1 != null) {
            type.append(new TextItem(null, plain1));
        }
        Entity[] pivot = null;
        if (e2 != null && e2.length > 0) {
            pivot = new Entity[e2.length];
            for (int address = 0; address < e2.length; address++) {
                pivot[address] = new Entity(e2[address].label, address == context ? 3 : 4, address + 1);
                type.addEntity(pivot[address]);
            }
        }
        AlertRequest group = new AlertRequest(this, 1, type, pivot, null, anInt1term);
        AlertRequest.enqueue(group);
        return group;
    }

    public Task queueSimpleRequest(StringValue uriObj, StringValue psCode, Param[] params, Callback callback) {
        return queueChunkedRequest(uriObj, psCode, params, params != null && params.length == 1 ? 0 : -1, callback);
    }

    @Override
    public Task queueRequest(StringValue spec, StringValue request, Param[] reply, boolean retVal, Param any1, Param any2, Callback fatal) {
        String plain = spec == null ? null : spec.text;
        String plain1 = request == null ? null : request.text;
        FormScreen params = new FormScreen(plain);
        if (plain1 != null) {
            params.append(new TextItem(null, plain1));
        }
        ChoiceList arr = null;
        if (reply != null && reply.length > 0) {
            arr = new ChoiceList(null, retVal ? 1 : 2);
            params.append(arr);
            for (int var = 0; var < reply.length; var++) {
                arr.append(reply[var].label, null);
            }
            if (retVal) {
                arr.setSelected(0, true);
            }
        }
        int index = 0 + (any1 == null ? 0 : 1);
        if (any2 != null) {
            index++;
        }
        Entity[] any = null;
        if (index > 0) {
            any = new Entity[index];
        }
        if (any != null) {
            if (any1 != null) {
                any[0] = new Entity(any1.label, 4, 1);
            }
            if (any2 != null) {
                any[any.length - 1] = new Entity(any2.label, 3, 2);
            }
            for (int all = 0; all < any.length; all++) {
                params.addEntity(any[all]);
            }
        }
        AlertRequest abort = new AlertRequest(this, 2, params, any, arr, fatal);
        AlertRequest.enqueue(abort);
        return abort;
    }

    @Override
    public Task queueRequestWithFiles(StringValue arr, StringValue group, ValueList.Item[] size, Param reply, Param retVal, Callback fatal) {
        String plain = arr == null ? null : arr.text;
        String plain1 = group == null ? null : group.text;
        FormScreen network = new FormScreen(plain);
        if (plain1 != null) {
            network.append(new TextItem(null, plain1));
        }
        if (size != null && size.length > 0) {
            for (int tag = 0; tag < size.length; tag++) {
                // Base input flags, plus read-only and password bits per field
                int camera = (size[tag].editable ? 0 : 131072) | 0xc0000;
                int session = camera | (size[tag].password ? 65536 : 0);
                TextInput view = new TextInput(size[tag].label, size[tag].value, size[tag].maxSize, session);
                view.setLayout(2049);
                network.append(view);
            }
        }
        int id = 0 + (reply == null ? 0 : 1);
        if (retVal != null) {
            id++;
        }
        Entity[] start = null;
        if (id > 0) {
            start = new Entity[id];
        }
        if (start != null) {
            if (reply != null) {
                start[0] = new Entity(reply.label, 4, 1);
            }
            if (retVal != null) {
                start[start.length - 1] = new Entity(retVal.label, 3, 2);
            }
            for (int i = 0; i < start.length; i++) {
                network.addEntity(start[i]);
            }
        }
        AlertRequest current = new AlertRequest(this, 3, network, start, size, fatal);
        AlertRequest.enqueue(current);
        return current;
    }

    @Override
    public Task createIdleRequest(StringValue context, Callback callback) {
        return new AlertRequest(this, 7, null, null, null, callback);
    }

    @Override
    public void clearState() {
    }

    @Override
    public void paint(Painter anInt) {
        if (anInt == null) {
            return;
        }
        this.width = Sdk.screenWidth;
        this.height = Sdk.screenHeight;
        if (this.requests.size() > 0) {
            synchronized (this.requests) {
                int address = 0;
                while (address < this.requests.size()) {
                    ((AlertRequest) this.requests.elementAt(address)).paint(anInt.graphics);
                    address++;
                }
            }
        }
        if (this.active) {
            Renderer cls = anInt.graphics;
            try {
                // Tile a translucent dark image over the whole area
                if (shadeImage == null) {
                    int[] wilds = new int[100];
                    for (int i = 0; i < wilds.length; i++) {
                        wilds[i] = 1879048192;
                    }
                    shadeImage = Image.createRGBImage(wilds, 10, 10, true);
                }
                int mass = 0;
                while (mass <= this.height + 1) {
                    int nuclear = 0;
                    while (nuclear <= this.width + 1) {
                        cls.drawImage(shadeImage, nuclear, mass, 20);
                        nuclear += shadeImage.getWidth();
                    }
                    mass += shadeImage.getHeight();
                }
            } catch (Exception crc) {
                crc.printStackTrace();
            }
        }
        if (loadingCount > 0) {
            Renderer type = anInt.graphics;
            try {
                // Two opposite arcs rotating around the centre
                int diagonal = Math.min(this.width, this.height) / 20;
                int makeIndex = this.width / 2 - diagonal;
                int offset = this.height / 2 - diagonal;
                type.setColor(16777215);
                type.setClip(0, 0, this.width, this.height);
                type.fillArc(makeIndex, offset, diagonal << 1, diagonal << 1, -this.angle, 42);
                type.fillArc(makeIndex, offset, diagonal << 1, diagonal << 1, (-this.angle) + 180, 42);
                this.angle += 18;
                if (this.angle >= 360) {
                    this.angle %= 360;
                }
            } catch (Exception parseTest) {
                parseTest.printStackTrace();
            }
        }
    }

    @Override
    public void setActive(boolean actionbar) {
        this.active = actionbar;
    }

    @Override
    public boolean isActive() {
        return this.active;
    }

    @Override
    public boolean hasPending() {
        return currentRequest != null || selectedIndex >= 0 || this.active || this.requests.size() > 0;
    }

    /** Answers the button chosen on the request shown, and shows the next one. */
    @Override
    public void refresh() {
        AlertRequest request;
        Callback callback;
        int index;
        synchronized (lock) {
            request = currentRequest;
            callback = pendingCallback;
            index = selectedIndex;
            if (request == null || index < 0) {
                return;
            }
            pendingCallback = null;
        }
        Object answer = request.answer(index);
        request.finish();
        if (callback != null) {
            callback.dispatch(answer);
        }
    }

    @Override
    public boolean isSuspended() {
        return AppContext.suspended;
    }

    @Override
    public boolean supportsRendering() {
        return true;
    }
}
