package unnamed;

import com.jalrorel.sdk.license.android.Callback;

final class FontActionCallback implements Callback {
    public static final int FONT_EXCEPTION_LOGGER = 0;
    public static final int FONT_MESSAGE_TO_USER = 1;
    public static final int FONT_RESULT_HANDLER = 2;

    private int action = -1;

    public FontActionCallback(int action) {
        this.action = action;
    }

    @Override
    public void dispatch(Object o) {
        switch (action) {
            case FONT_EXCEPTION_LOGGER:
                HCFont.LogP("" + o);
                break;
            case FONT_MESSAGE_TO_USER:
                HCFont.ShowMessage();
                break;
            case FONT_RESULT_HANDLER:
                HCFont.Start(true);
                break;
        }
    }
}
