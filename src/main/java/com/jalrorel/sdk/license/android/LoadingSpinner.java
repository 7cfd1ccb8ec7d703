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
    public Task emptyBatchRequest(int type, BatchEntry[] entries, Callback callback) {
        return null;
    }

    @Override
    public Task addRequest(CachedResource resource, int x, int y, int anchor, Callback loaded, Callback callback) {
        AlertRequest task = new AlertRequest(this, 8, null, null, resource, callback, loaded);
        synchronized (this.requests) {
            this.requests.addElement(task);
        }
        return task;
    }

    @Override
    public Task queueChunkedRequest(StringValue title, StringValue message, Param[] buttons, int cancel, Callback callback) {
        String titleText = title == null ? null : title.text;
        String messageText = message == null ? null : message.text;
        FormScreen form = new FormScreen(titleText);
        if (messageText != null) {
            form.append(new TextItem(null, messageText));
        }
        Entity[] entities = null;
        if (buttons != null && buttons.length > 0) {
            entities = new Entity[buttons.length];
            for (int i = 0; i < buttons.length; i++) {
                entities[i] = new Entity(buttons[i].label, i == cancel ? 3 : 4, i + 1);
                form.addEntity(entities[i]);
            }
        }
        AlertRequest request = new AlertRequest(this, 1, form, entities, null, callback);
        AlertRequest.enqueue(request);
        return request;
    }

    public Task queueSimpleRequest(StringValue title, StringValue message, Param[] buttons, Callback callback) {
        return queueChunkedRequest(title, message, buttons, buttons != null && buttons.length == 1 ? 0 : -1, callback);
    }

    @Override
    public Task queueRequest(StringValue title, StringValue message, Param[] choices, boolean exclusive, Param ok, Param cancel, Callback callback) {
        String titleText = title == null ? null : title.text;
        String messageText = message == null ? null : message.text;
        FormScreen form = new FormScreen(titleText);
        if (messageText != null) {
            form.append(new TextItem(null, messageText));
        }
        ChoiceList choiceList = null;
        if (choices != null && choices.length > 0) {
            choiceList = new ChoiceList(null, exclusive ? 1 : 2);
            form.append(choiceList);
            for (int i = 0; i < choices.length; i++) {
                choiceList.append(choices[i].label, null);
            }
            if (exclusive) {
                choiceList.setSelected(0, true);
            }
        }
        int count = ok == null ? 0 : 1;
        if (cancel != null) {
            count++;
        }
        Entity[] entities = null;
        if (count > 0) {
            entities = new Entity[count];
        }
        if (entities != null) {
            if (ok != null) {
                entities[0] = new Entity(ok.label, 4, 1);
            }
            if (cancel != null) {
                entities[entities.length - 1] = new Entity(cancel.label, 3, 2);
            }
            for (int i = 0; i < entities.length; i++) {
                form.addEntity(entities[i]);
            }
        }
        AlertRequest request = new AlertRequest(this, 2, form, entities, choiceList, callback);
        AlertRequest.enqueue(request);
        return request;
    }

    @Override
    public Task queueRequestWithFiles(StringValue title, StringValue message, ValueList.Item[] fields, Param ok, Param cancel, Callback callback) {
        String titleText = title == null ? null : title.text;
        String messageText = message == null ? null : message.text;
        FormScreen form = new FormScreen(titleText);
        if (messageText != null) {
            form.append(new TextItem(null, messageText));
        }
        if (fields != null && fields.length > 0) {
            for (int i = 0; i < fields.length; i++) {
                // Base input flags, plus read-only and password bits per field
                int baseFlags = (fields[i].editable ? 0 : 131072) | 0xc0000;
                int flags = baseFlags | (fields[i].password ? 65536 : 0);
                TextInput input = new TextInput(fields[i].label, fields[i].value, fields[i].maxSize, flags);
                input.setLayout(2049);
                form.append(input);
            }
        }
        int count = ok == null ? 0 : 1;
        if (cancel != null) {
            count++;
        }
        Entity[] entities = null;
        if (count > 0) {
            entities = new Entity[count];
        }
        if (entities != null) {
            if (ok != null) {
                entities[0] = new Entity(ok.label, 4, 1);
            }
            if (cancel != null) {
                entities[entities.length - 1] = new Entity(cancel.label, 3, 2);
            }
            for (int i = 0; i < entities.length; i++) {
                form.addEntity(entities[i]);
            }
        }
        AlertRequest request = new AlertRequest(this, 3, form, entities, fields, callback);
        AlertRequest.enqueue(request);
        return request;
    }

    @Override
    public Task createIdleRequest(StringValue context, Callback callback) {
        return new AlertRequest(this, 7, null, null, null, callback);
    }

    @Override
    public void clearState() {
    }

    @Override
    public void paint(Painter painter) {
        if (painter == null) {
            return;
        }
        this.width = Sdk.screenWidth;
        this.height = Sdk.screenHeight;
        if (this.requests.size() > 0) {
            synchronized (this.requests) {
                int i = 0;
                while (i < this.requests.size()) {
                    ((AlertRequest) this.requests.elementAt(i)).paint(painter.graphics);
                    i++;
                }
            }
        }
        if (this.active) {
            Renderer g = painter.graphics;
            try {
                // Tile a translucent dark image over the whole area
                if (shadeImage == null) {
                    int[] pixels = new int[100];
                    for (int i = 0; i < pixels.length; i++) {
                        pixels[i] = 1879048192;
                    }
                    shadeImage = Image.createRGBImage(pixels, 10, 10, true);
                }
                int y = 0;
                while (y <= this.height + 1) {
                    int x = 0;
                    while (x <= this.width + 1) {
                        g.drawImage(shadeImage, x, y, 20);
                        x += shadeImage.getWidth();
                    }
                    y += shadeImage.getHeight();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (loadingCount > 0) {
            Renderer g = painter.graphics;
            try {
                // Two opposite arcs rotating around the centre
                int radius = Math.min(this.width, this.height) / 20;
                int x = this.width / 2 - radius;
                int y = this.height / 2 - radius;
                g.setColor(16777215);
                g.setClip(0, 0, this.width, this.height);
                g.fillArc(x, y, radius << 1, radius << 1, -this.angle, 42);
                g.fillArc(x, y, radius << 1, radius << 1, (-this.angle) + 180, 42);
                this.angle += 18;
                if (this.angle >= 360) {
                    this.angle %= 360;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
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
