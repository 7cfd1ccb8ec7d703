package com.jalrorel.sdk.license.android;

import java.util.Vector;

/**
 * A request of LoadingSpinner. Kinds 1 (message), 2 (choice) and 3 (form) wait in one queue and
 * show their form one at a time; the button chosen is answered at the SDK's next refresh. Kind 7
 * shows nothing and keeps the spinner turning until it is finished; kind 8 draws its image once
 * it has loaded (its callbacks are not called).
 */
final class AlertRequest implements Task {
	/**
	 * One queue shared by all spinners. It is guarded by LoadingSpinner.lock, like the
	 * currentRequest it feeds.
	 */
	private static final Vector queue = new Vector();
	private final LoadingSpinner owner;
	private final int kind;
	private final FormScreen form;
	private final Entity[] entities;
	private final Object extra;
	private final Callback callback;
	private boolean finished = false;

	AlertRequest(final LoadingSpinner owner, final int kind, final FormScreen form,
			final Entity[] entities, final Object extra, final Callback callback) {
		this(owner, kind, form, entities, extra, callback, null);
	}

	AlertRequest(final LoadingSpinner owner, final int kind, final FormScreen form,
			final Entity[] entities, final Object extra, final Callback callback,
			final Callback loaded) {
		this.owner = owner;
		this.kind = kind;
		this.form = form;
		this.entities = entities;
		this.extra = extra;
		this.callback = callback;
		if (form != null)
			form.request = this;
		// Each kind 7 request adds one to the count, and finish takes exactly that one away.
		if (kind == 7)
			synchronized (LoadingSpinner.lock) {
				LoadingSpinner.loadingCount++;
			}
	}

	static void enqueue(final AlertRequest request) {
		synchronized (LoadingSpinner.lock) {
			queue.addElement(request);
		}
		showNext();
	}

	/**
	 * Shows at most one request at a time. The head is taken under the lock, and the dialog is
	 * shown outside it.
	 */
	private static void showNext() {
		final AlertRequest next;
		synchronized (LoadingSpinner.lock) {
			if (LoadingSpinner.currentRequest != null || queue.isEmpty())
				return;
			next = LoadingSpinner.currentRequest = (AlertRequest) queue.elementAt(0);
			queue.removeElementAt(0);
		}
		// Only kinds 1 to 3 are queued, and their form must be non-null here.
		next.form.showDialog();
	}

	/** The player pressed the button at index; refresh answers it. */
	void choose(final int index) {
		synchronized (LoadingSpinner.lock) {
			// A press on a request that is no longer shown is ignored.
			if (LoadingSpinner.currentRequest == this) {
				LoadingSpinner.pendingCallback = callback;
				LoadingSpinner.selectedIndex = index;
			}
		}
	}

	/**
	 * The answer to the button at index: a message answers its index; a choice the choice selected
	 * when confirmed, else -1; a form its fields with the values entered when confirmed, else null.
	 */
	Object answer(final int index) {
		// An entity of type 4 is the confirming button.
		final boolean confirmed = entities[index].type == 4;
		if (kind == 2)
			return Integer.valueOf(confirmed && extra != null ? ((ChoiceList) extra).getSelectedIndex() : -1);
		if (kind != 3)
			return Integer.valueOf(index);
		if (!confirmed)
			return null;
		// Fields are filled in the order the TextInputs appear in the form, so fields needs at
		// least one entry per TextInput.
		final ValueList.Item[] fields = (ValueList.Item[]) extra;
		for (int i = 0, j = 0; i < form.items.size(); i++)
			if (form.items.elementAt(i) instanceof TextInput)
				fields[j++].value = ((TextInput) form.items.elementAt(i)).text;
		return fields;
	}

	void paint(final Renderer g) {
		if (extra instanceof CachedResource) {
			final CachedResource image = (CachedResource) extra;
			// Queued on every paint; the image is drawn only once it has loaded.
			image.queue();
			if (g != null && image.getImage() != null)
				g.drawImage(image.getImage(), 0, 0, 20);
		}
	}

	@Override
	public void finish() {
		final boolean shown;
		synchronized (LoadingSpinner.lock) {
			// A second finish does nothing, so the loading count is never taken down twice.
			if (finished)
				return;
			finished = true;
			queue.removeElement(this);
			if (kind == 7)
				LoadingSpinner.loadingCount--;
			shown = LoadingSpinner.currentRequest == this;
			if (shown) {
				LoadingSpinner.currentRequest = null;
				LoadingSpinner.selectedIndex = -1;
			}
		}
		// Called outside the lock, like the hide and the showing of the next request.
		owner.removeRequest(this);
		if (shown) {
			form.hideDialog();
			showNext();
		}
	}
}
