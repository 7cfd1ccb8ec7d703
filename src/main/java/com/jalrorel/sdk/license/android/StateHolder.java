/*
 * Keeps the player's login session with the game server and moves player data, achievements,
 * scores and tables between this device and that server. Static configuration (URLs, HTTP method,
 * feature bits, mode, configured credentials) is filled once by initialize and shared by every
 * instance. Each instance keeps its own credentials, session token and achievement bytes in the
 * inherited store. Public operations call request, which runs performRequest: it logs in or
 * registers through ensureSession when needed, then openStream and fetchBytes send the call. The
 * response is an int status, then call-specific data, then a trailing property list that
 * readProperties stores as session values; dispatch maps numeric action codes to these operations
 * and reports each outcome to an overridable on* hook.
 */
package com.jalrorel.sdk.license.android;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Модель состояния текущего игрока.
 * Отвечает за взаимодействие с сервером:
 *   регистрация и аутентификация пользователя, вывод окна входа/регистрации;
 *   создание и поддержка пользовательской сессии;
 *   синхронизация данных и достижений;
 *   работа с рейтингами.
 */
public abstract class StateHolder extends Scheduler {
    private static final byte[] empty = new byte[]{};
    private static final String emptyString = new String(empty);

    /**
     * Configuration keys that initialize looks up through Stats, each selecting one URL, feature
     * flag, mode, system name or configured credential.
     */
    private static final String loginKey = "" + emptyString;
    private static final String passwordKey = "" + emptyString;
    private static final String catalogUrlKey = "" + emptyString;
    private static final String usersUrlKey = "" + emptyString + "url_users";
    private static final String sessionUrlKey = "" + emptyString + "url_sess";
    private static final String ratingsUrlKey = "" + emptyString;
    private static final String scoresUrlKey = "" + emptyString;
    private static final String statsUrlKey = "" + emptyString;
    private static final String changeLoginUrlKey = "" + emptyString + "url_ch_login";
    private static final String systemKey = "" + emptyString;
    private static final String infoKey = "" + emptyString + "info";
    private static final String editPassKey = "" + emptyString + "edpass";
    private static final String flagAKey = "" + emptyString;
    private static final String flagBKey = "" + emptyString;
    private static final String flagCKey = "" + emptyString;
    private static final String flagDKey = "" + emptyString;
    private static final String smsKey = "" + emptyString + "sms";
    private static final String olcrdKey = "" + emptyString + "olcrd";
    private static final String modeKey = "" + emptyString + "mode";
    private static final String getKey = "" + emptyString + "get";
    private static final String sessionFlagKey = "" + emptyString;
    /**
     * Keys for per-instance values in the inherited store: the email and phone entered at
     * registration, the session-open marker, the login and password pair, and the two numbers read
     * by getHash and getCode.
     */
    private static final String emailValueKey = "" + SdkHelper.decodeUtf(new byte[]{}, true);
    private static final String phoneValueKey = "" + SdkHelper.decodeUtf(new byte[]{}, true);
    private static final String sessionOpenKey = "" + SdkHelper.decodeUtf(new byte[]{}, true);
    static final String loginValueKey = "" + SdkHelper.decodeUtf(new byte[]{}, true);
    static final String passwordValueKey = "" + SdkHelper.decodeUtf(new byte[]{}, true);
    private static final String pinValueKey = "" + SdkHelper.decodeUtf(new byte[]{}, true);
    private static final String stampValueKey = "" + SdkHelper.decodeUtf(new byte[]{}, true);

    /**
     * Action bodies are matched by reference (==, and equals, which arrays do not override), so
     * each constant must stay a distinct array instance even when their contents are alike.
     */
    private static final byte[] RATING_BODY = new byte[]{};
    private static final byte[] BYTES_BODY = new byte[]{};
    private static final byte[] DELETE_BODY = new byte[]{};
    private static final byte[] RECORDS_BODY = new byte[]{};
    private static final byte[] SYNC_BODY = new byte[]{};
    private static final byte[] SCORES_BODY = new byte[]{};
    private static final byte[] TABLE_BODY = new byte[]{};
    private static final byte[] LEVEL_BODY = new byte[]{};
    private static final byte[] LEVEL_ALT_BODY = new byte[]{};
    private static final byte[] PRICE_BODY = new byte[]{};
    private static final byte[] STATUS_BODY = new byte[]{};
    private static final byte[] GET_ACHIEVEMENTS_BODY = new byte[]{};
    private static final byte[] CREATE_BODY = new byte[]{};
    private static final byte[] SECRET_BODY = new byte[]{};
    private static final byte[] LOAD_BODY = new byte[]{};
    private static final byte[] CHECK_BODY = new byte[]{};
    private static final byte[] RESERVED_BODY = new byte[]{};

    /**
     * Set from configuration by initialize and cleared by resetFlags. While it is false,
     * performRequest rejects every body except table and score queries with code 1002.
     */
    private static boolean sessionEnabled = false;
    /**
     * Bit set of optional features, written by setFlag in initialize and read by hasFlag. In this
     * class bit 1 gates achievement sync, 2 tables and scores, 4 catalog reads, 8 uploads (4 or 8
     * for record queries), 64 re-login while a session is open, and 512 picks the prompt text.
     */
    private static long flags = 0L;
    /**
     * Login mode from configuration, default 1. Mode 2 makes the login field read-only, keeps
     * credentials out of Platform.setData in onReady, and without configured credentials disables
     * sessions entirely.
     */
    private static byte mode = (byte) 1;
    private static String catalogUrl = null;
    private static String usersUrl = null;
    private static String sessionUrl = null;
    private static String ratingsUrl = null;
    private static String scoresUrl = null;
    private static String statsUrl = null;
    private static String changeLoginUrl = null;
    private static String systemName = null;
    /**
     * True only when configuration supplies both login and password. In that case a closed session
     * alone does not force the login form; loadCredentials copies the configured pair in instead,
     * and feature bit 512 is cleared.
     */
    private static boolean hasCredentials = false;
    /**
     * HTTP method for fetchBytes, chosen in initialize. fetchBytes tests it against the same "GET"
     * literal, and any other value sends the parameters as a POST body.
     */
    private static String method = "";
    /**
     * Configured credentials, copied into an instance by loadCredentials.
     */
    private static String login = null;
    private static String password = null;
    private static String fallbackUrl = null;
    /**
     * Template that getPendingDescription expands with the current login, password, password hash
     * and session token.
     */
    static String pendingToken = null;

    private static boolean dispatchEnabled = false;

    /**
     * sessionLock serialises session-token fetches and server logins. credentialsLock keeps the
     * stored login and password updated as a pair, so a reader never sees one value changed
     * without the other.
     */
    private static final Object sessionLock = new Object();
    static final Object credentialsLock = new Object();
    static final Object miscLock = new Object();
    /**
     * Static, so the hello URL is queued at most once per process, whichever instance sends it.
     */
    private static boolean helloSent = false;

    /**
     * Set by onReady once the server has accepted a login or registration for the current token.
     * clearSessionKeys resets it, so the next ensureSession(1) logs in again.
     */
    boolean registered = false;

    /**
     * Chooses between the registration form and request (true) and the plain login ones (false).
     */
    private boolean regMode = true;
    private long checkTime = -1;
    private boolean finished = false;

    /**
     * When true, checkCredentials shows an error notice before the form, unless credentials are
     * configured. It is set after invalid input and after unhandled server errors.
     */
    private boolean needsRefresh = true;
    /**
     * Value the user typed in fetchSecret; fetchBytes sends it as the login parameter of the
     * secret request.
     */
    String secret = null;

    /**
     * Tag for the event that onReady logs: "reg" logs the login alone, any other tag is appended
     * after a comma, and null suppresses the log.
     */
    String sessionType = "session";

    static boolean hasCredentials() {
        return hasCredentials;
    }

    /**
     * Clears the feature bits, disables sessions and resets the inherited scheduler state.
     */
    static final void resetAll() {
        resetFlags();
        Scheduler.reset();
    }

    /**
     * Logs in a fresh holder with credentials stored by the platform, then queues a
     * PaymentResultHandler for them. It does nothing unless the SDK state is 1 and the platform
     * has stored credentials, and it busy-waits in 30 ms steps until the SDK is ready.
     */
    static final synchronized void registerSession() {
        if (Sdk.getState() != 1)
            return;

        String[] credentials = Platform.getData();
        if (credentials == null)
            return;

        while (!Sdk.isReady())
            SdkHelper.sleepQuietly(30);

        StateHolder ses = SessionManager.create();
        // Both credential values are written under credentialsLock, so getLogin and password
        // readers see them together.
        synchronized (credentialsLock) {
            ses.setAccount(new String[]{"-99", ""});
            ses.putString(loginValueKey, credentials[0], false);
            ses.putString(passwordValueKey, credentials[1], false);
        }
        try {
            // A null sessionType stops onReady from logging. Marking the session open before
            // ensureSession(1) makes it take the login path (loadAchievements) rather than
            // register.
            ses.sessionType = null;
            ses.putBoolean(sessionOpenKey, true, false);
            ses.ensureSession(1);
        } catch (Exception e) {
            // On any failure the marker is cleared again, so later mode-1 requests on this holder
            // go back to the login path.
            ses.putBoolean(sessionOpenKey, false, false);
        }

        // The handler is queued only once SessionManager reports a current holder. If the SDK
        // stops being active first, the method returns without queuing it.
        while (SessionManager.current() == null) {
            if (!Sdk.isActive())
                return;
            SdkHelper.sleepQuietly(30);
        }

        SdkHelper.enqueueCallback(new PaymentResultHandler(credentials), ses);
    }

    /**
     * Re-runs the server login for the current holder when sessions are enabled, its session is
     * marked open and it is not yet registered. A failure is only printed, so callers never see
     * it.
     */
    static final synchronized void refreshSession() {

        if (Sdk.getState() != 1)
            return;

        StateHolder current = SessionManager.current();
        synchronized (sessionLock) {
            if (current != null && StateHolder.isEnabled()
                    && current.isSessionOpen() && !current.registered)
                try {
                    // The "session" tag makes onReady log this login with that tag appended to the
                    // login name.
                    current.sessionType = "session";
                    current.ensureSession(1);
                } catch (Exception e) {
                    e.printStackTrace();
                }

        }
    }


    protected StateHolder() {

    }

    /**
     * Runs after the server accepts a login or registration. It marks the session open and
     * registered, saves, and may hand the credentials to the platform. It also queues a Future(2,
     * false) callback and logs the event that sessionType selects.
     */
    final void onReady() {
        putBoolean(sessionOpenKey, true, false);

        registered = true;
        regMode = false;
        save();

        String[] cred;
        synchronized (credentialsLock) {
            cred = new String[]{getLogin(), getString(passwordValueKey)};
        }

        // Credentials go to the platform only when sessions are enabled, the mode is not 2,
        // nothing is configured, and the "lib.use_lycp" flag (default true) allows it.
        if (StateHolder.isEnabled()
                && StateHolder.getMode() != 2 && !hasCredentials
                && Stats.getFlag("lib.use_lycp", true))
            Platform.setData(cred);

        // Finished holders and holders that are not the current session queue no callback.
        if (!finished && SessionManager.current() == this)
            SdkHelper.enqueueCallback(new Future(2, false), this);

        if (sessionType != null) {
            // Registration and login log to different event paths.
            final String path = new String("reg".equals(sessionType) ? new byte[]{} : new byte[]{});
            SdkHelper.logEvent(path, "" + getLogin() + ("reg".equals(sessionType) ? "" : "," + sessionType));
        }
    }

    /**
     * Forgets the server session token and the registered state, so the next ensureSession(1) has
     * to fetch a new token and log in.
     */
    final void clearSessionKeys() {
        setSessionValue("sess", (String) null);
        registered = false;
    }

    /**
     * Copies the configured credentials into this instance and switches to login mode. It returns
     * true only if both stored values are non-null and non-empty afterwards.
     */
    private final boolean loadCredentials() {
        synchronized (credentialsLock) {
            putString(loginValueKey, login, false);
            putString(passwordValueKey, password, false);
            regMode = false;

            return getLogin() != null && getLogin().length() > 0
                    && getString(passwordValueKey) != null
                    && getString(passwordValueKey).length() > 0;
        }
    }

    /**
     * Shows a one-field form with the login prefilled (validator 5, at most 24 characters) and
     * blocks until the user answers. It returns false on cancel (null result) or an empty entry;
     * otherwise the entry is kept in secret.
     */
    private boolean fetchSecret() {
        synchronized (uiLock) {
            try {
                // adjustLock(true) is paired with adjustLock(false) in finally, so the count is
                // restored even when the wait throws.
                SdkHelper.adjustLock(true);

                final String url = Stats.getValue(Stats.catalogUrlKey);
                final ValueList.Item[] loginItem = new ValueList.Item[]{
                        new ValueList.Item(Stats.getValue(Stats.loginLabelKey) + "*", getLogin(), true, false, null,
                                Validator.create(5, true), 24)
                };

                final Future future = new Future();
                Sdk.getHandle().queueRequestWithFiles(new StringValue(url), null, loginItem, new Param(Stats.getValue(Stats.okLabelKey), null, null, null), new Param(Stats.getValue(Stats.errorBodyKey), null, null, null), future);

                final ValueList.Item[] results = (ValueList.Item[]) SdkHelper.awaitResult(future);
                if (results == null)
                    return false;

                secret = results[0].value;

                return secret != null && secret.length() > 0;
            } finally {

                SdkHelper.adjustLock(false);
            }
        }
    }

    /**
     * Wraps performRequest, which it calls with side 2. A ServerException that has not been
     * reported or cancelled is first shown to the user in a blocking dialog, then rethrown
     * unchanged.
     */
    private final DataInputStream request(String urlBase, byte[] body, String extra, int side, final int mode) {
        try {
            return performRequest(urlBase, body, extra, 2, mode);
        } catch (final ServerException exc) {
            if (!exc.isReported() && !exc.isCancelled())
                SdkHelper.sendAndWait(Stats.getValue(Stats.errorTitleKey), exc.getMessage(), Stats.getValue(Stats.okLabelKey));
            throw exc;
        }
    }

    /**
     * Sends one call and checks its leading int status. A transport failure becomes
     * ServerException(-1), and a response too short for the int becomes code 9. A non-zero status
     * is thrown as that code, and on 0 the stream is returned positioned just after the status.
     */
    private final DataInputStream openStream(String urlBase, byte[] body, String extra, int side, String session) {
        DataInputStream stream = null;
        try {
            byte[] response = fetchBytes(urlBase, body, extra, side, session);
            stream = new DataInputStream(new ByteArrayInputStream(response));
        } catch (Exception inner) {
            throwIfError(-1);
        }
        // The raw response has already been copied into the stream, so memory is collected before
        // parsing.
        SdkHelper.collectMemory();
        int errorCode = -1;
        try {
            errorCode = stream.readInt();
        } catch (Exception ex3) {
            throwIfError(9);
            return stream;
        }
        throwIfError(errorCode);
        return stream;
    }


    /**
     * Hashes the session token followed by the stored password, for example token "abc" and
     * password "pw" give digest("abcpw"). It returns null when getSession(false) yields no token.
     */
    private String getPasswordHash(final boolean dummySalt) throws Exception {
        final String salt = getSession(false);
        return (salt != null) ? Checksum.digest(SdkHelper.encodeUtf(salt + getString(StateHolder.passwordValueKey), false)) : null;
    }

    /**
     * Sets or clears the bits of key. Clearing uses flags & (flags ^ key), which keeps every bit
     * outside key: flags 1010b with key 0010b gives 1010 & 1000 = 1000b.
     */
    private static final void setFlag(final long key, final boolean newFlag) {
        if (newFlag) {
            flags |= key;
            return;
        }
        flags &= (flags ^ key);
    }

    /**
     * Reads the trailing UTF property list "k:v;k:v", trims each side and stores it as a session
     * value, then saves once if any value changed. For example "price: 50 ;sess:x" stores price=50
     * and sess=x. Pairs that do not split into exactly two parts, such as "a:b:c", are skipped,
     * and all errors are swallowed.
     */
    private void readProperties(DataInputStream stream) {
        synchronized (sessionLock) {
            try {
                final String list = stream.readUTF();
                // The stream is closed here, so callers must read all call-specific data before
                // passing it in.
                SdkHelper.closeQuietly(stream);
                if (list != null) {
                    final String[] pairs = SdkHelper.splitString(list, ';');
                    String[] keyValue = null;
                    boolean sessionChanged = false;
                    for (int i = 0; i < pairs.length; ++i) {
                        try {
                            keyValue = SdkHelper.splitString(pairs[i], ':');
                            if (keyValue != null && keyValue.length == 2) {
                                keyValue[0] = keyValue[0].trim();
                                keyValue[1] = keyValue[1].trim();
                                // The change flag is evaluated after setSessionValue, so every
                                // pair is still stored once a change has been seen.
                                sessionChanged = (setSessionValue(keyValue[0], keyValue[1]) || sessionChanged);
                            }
                        } catch (Exception ignore) {
                        }
                    }

                    if (sessionChanged)
                        save();
                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Uploads data Base64- and URL-encoded under the given slot index and stores the returned
     * properties. A null array is sent as zero bytes, which clearLocal uses to empty slot -1.
     */
    private void saveRecord(byte[] data, int index) {
        byte[] ldata = (data == null) ? new byte[0] : data;

        DataInputStream stream = request(usersUrl, SYNC_BODY,
                "&data=" + SdkHelper.urlEncode(new String(Base64Coder.encode(ldata))) + "&index=" + index, 2, 1);

        readProperties(stream);
    }

    /**
     * True if any bit of key is set, for example key 6 with flags 4.
     */
    public static final boolean hasFlag(final long key) {
        return (flags & key) != 0;
    }

    /**
     * Central request loop. If needed it prompts and logs in or registers, obtains the session
     * token and sends the call. On a ServerException it may reset the session and retry: errorCode
     * stays -999 while a retry is wanted. On exit a leftover -999 (a non-server exception or no
     * retries left) is thrown as -1, and any other code is thrown as itself.
     */
    private final DataInputStream performRequest(String urlBase, byte[] body, String extra, int side, final int mode) {
        if (!isEnabled() && body != StateHolder.TABLE_BODY
                && body != StateHolder.SCORES_BODY)
            throwIfError(1002);

        // Only the refresh body forces the login form from the first pass; error handling below
        // can also set this.
        boolean stateReset = StateHolder.CHECK_BODY.equals(body);

        Task task = null;

        int errorCode = -999;
        // tries is incremented by the loop test (tries++ < 50), so the first pass runs with 1. The
        // "tries < 5" checks below therefore allow at most five attempts for codes 2, 3, 10, 12
        // and 15.
        int tries = 0;
        try {
            // The optional task is released in finally on every exit path, including the early
            // return with the stream.
            if (Stats.getFlag("", false))
                task = SdkHelper.beginTask();

            boolean recoverableReg = true;
            boolean sessionChanged = false;

            // repeat while a server error can be handled by logging in again
            while (errorCode == -999 && tries++ < 50)
                try {
                    sessionType = "session";

                    // Mode 1 needs a logged-in session, so a closed session triggers the login
                    // path even without a forced reset.
                    if (stateReset || (mode == 1 && !isSessionOpen())) {

                        if (!isEnabled())
                            throwIfError(1002);

                        // Without configured credentials, a closed session forces the form. With
                        // them, the earlier error notice is suppressed instead.
                        if (!hasCredentials) {
                            stateReset = true;
                        } else {
                            needsRefresh = false;
                        }

                        // Configured credentials fill an empty, closed holder before anything is
                        // sent.
                        if (hasCredentials) {
                            if (!isSessionOpen() &&
                                    getLogin() == null && getString(passwordValueKey) == null) {
                                loadCredentials();
                            }
                        }

                        if (stateReset) {
                            if (recoverableReg) {
                                // Only the first pass of a first-time visitor (no session, no
                                // configured credentials, no login change) asks whether to
                                // register or log in. A negative choice means cancel and throws
                                // 1001, and choice 1 selects registration.
                                if (!isSessionOpen() && !hasCredentials && !sessionChanged) {
                                    final boolean hasLink = hasFlag(512L);
                                    final String message = (hasLink ? Stats.getValue(Stats.infoMessageKey) : Stats
                                            .getValue(Stats.errorTitleKey));

                                    int choice = SdkHelper.submitRequest(Stats.getValue(Stats.errorTitleKey),
                                            message,
                                            new String[]{},
                                            Stats.getValue(Stats.okLabelKey),
                                            Stats.getValue(Stats.errorBodyKey));

                                    if (choice < 0) {
                                        throwIfError(1001);
                                    } else {
                                        regMode = (choice == 1);
                                    }
                                } else {
                                    regMode = false;
                                }
                            }

                            // A cancelled form (false) aborts with 1001.
                            if (!checkCredentials(sessionChanged))
                                throwIfError(1001);
                        }

                        // The token fetch and the login or registration run under sessionLock, so
                        // no other thread can replace the token in between.
                        synchronized (sessionLock) {
                            final String session;
                            try {
                                session = getSession(false);
                            } catch (Exception e) {
                                if (!regMode) {
                                    // A token failure is logged for logins only, then rethrown;
                                    // since it is not a ServerException it ends the loop.
                                    SdkHelper.logEvent(new String(new byte[]{}), getLogin() + ",-1");
                                }
                                throw e;
                            }

                            if (session == null) {
                                throw new Exception("sess err 22");
                            }

                            if (regMode) {
                                sessionType = "reg";
                                this.register(session);
                            } else {
                                sessionType = "manual";
                                this.loadAchievements(session);
                            }
                        }
                    }
                    // ensureSession(mode) fetches the token again (for mode 1 also the login) even
                    // if the block above already did, and returns it for the call itself.
                    final String session = this.ensureSession(mode);

                    // A null URL means the caller only wanted the session set up, as refresh does.
                    if (urlBase == null) {
                        return null;
                    }
                    return openStream(urlBase, body, extra, side, session);
                } catch (final ServerException exc) {
                    // State from before the error is dropped, so a retry never shows the
                    // register-or-login choice again.
                    recoverableReg = false;
                    sessionChanged = false;
                    stateReset = false;

                    errorCode = exc.getCode();

                    if (errorCode != -999) {
                        switch (errorCode) {
                            // Codes 2 and 3 (when the session is marked open) force plain login
                            // and then share the handling of 10.
                            case 2:
                            case 3: {
                                if (isSessionOpen()) {
                                    regMode = false;
                                }
                                // falls through
                            }
                            case 10: {
                                clearSessionKeys();
                                stateReset = true;
                                // The reset, message and retry repeat only while tries < 5; after
                                // that the code is thrown.
                                if (tries < 5) {
                                    SdkHelper.sendAndWait(Stats.getValue(Stats.errorTitleKey), describeError(errorCode), Stats.getValue(Stats.okLabelKey));
                                    errorCode = -999;
                                }
                                break;
                            }
                            // Code 17 always retries (bounded by the 50-try loop) and forces the
                            // form. If a change-login URL is configured and the user confirms the
                            // dialog, that URL is opened first.
                            case 17: {
                                clearSessionKeys();
                                stateReset = true;
                                sessionChanged = true;
                                errorCode = -999;
                                if (StateHolder.changeLoginUrl != null && SdkHelper.requestSucceeded(
                                        Stats.getValue(Stats.errorTitleKey),
                                        Stats.getValue(Stats.changeLoginMessageKey),
                                        Stats.getValue(Stats.okLabelKey),
                                        Stats.getValue(Stats.errorBodyKey))) {
                                    SdkHelper.openUrl(changeLoginUrl);
                                }
                                needsRefresh = true;
                                break;
                            }
                            // Codes 12 and 15 retry silently with a new token while tries < 5.
                            case 12:
                            case 15: {
                                clearSessionKeys();
                                if (tries < 5) {
                                    errorCode = -999;
                                }
                                break;
                            }

                            // Code 14 calls ensureBadge and ends the loop with code 1.
                            case 14: {
                                ensureBadge();
                                errorCode = 1;
                                break;
                            }

                            // Any other code ends the loop and is thrown. needsRefresh makes the
                            // next form start with an error notice.
                            default: {
                                needsRefresh = true;
                            }
                        }
                    }
                    Thread.yield();
                }
        } catch (final Exception exc2) {
        } finally {
            SdkHelper.releaseTask(task);
        }

        // A normal return leaves the method before this line, so it runs only after a failure.
        throwIfError(errorCode == -999 ? -1 : errorCode);

        return null;
    }

    /**
     * Returns the cached token from the session value "sess". If it is missing or forceRefresh is
     * set, it clears the session state (also unregistering) and takes the whole body of a
     * parameterless call to sessionUrl as the new token.
     */
    private String getSession(final boolean forceRefresh) throws Exception {
        String session = getSessionValue("sess");

        if (forceRefresh || session == null) {
            clearSessionKeys();

            byte[] resp = fetchBytes(sessionUrl, null, null, 2, null);
            session = new String(resp);

            setSessionValue("sess", session);
        }

        return session;
    }

    /**
     * Builds the request parameters, sends them and returns the raw response. It fails at once
     * unless the SDK state is 1 or the SDK is busy. The counter raised here is lowered in finally
     * even if sending throws.
     */
    private byte[] fetchBytes(String urlBase, byte[] body, String extra, int side, String session) throws Exception {
        if (Sdk.getState() != 1 && !Sdk.isBusy())
            throw new Exception("not_ready");

        String login = null;
        String password = null;
        String suffix = null;

        try {
            SdkHelper.adjustCounter(true);

            // Only the achievements-login and create bodies send the stored login, and the secret
            // body sends the user's secret. Every other call sends no login parameter.
            if (body == StateHolder.GET_ACHIEVEMENTS_BODY ||
                    body == StateHolder.CREATE_BODY) {
                login = SdkHelper.urlEncode(getLogin());
            } else if (body == StateHolder.SECRET_BODY &&
                    secret != null) {
                login = SdkHelper.urlEncode(secret);
            }

            // side picks the password form: 0 plain and URL-encoded, 1 the session-salted hash
            // (failing with "p_err" if no token exists), any other value none.
            if (side == 0) {
                password = SdkHelper.urlEncode(getString(passwordValueKey));
            } else if (side == 1) {
                password = getPasswordHash(false);

                if (password == null)
                    throw new Exception("p_err");
            }

            // The body bytes become the action name, for example &action=sync.
            suffix = (body == null) ? "" : "&action=" + new String(body);

            String extraArgs = "";

            // The identity test (==) means only calls passed the usersUrl field itself get the
            // getExtra() arguments.
            if (urlBase == usersUrl) {
                extraArgs = getExtra();

                if (extraArgs == null)
                    extraArgs = "";
            }

            String postData = (login == null || login.length() == 0) ?
                    "" : "login=" + login;

            // The session endpoint gets no app, language, uid, game or password fields. getHash()
            // is appended only when the mode is not 1.
            if (urlBase != sessionUrl)
                postData += "&app=" + SdkHelper.urlEncode(Sdk.getAppName()) + "&language=" + Sdk.getLanguage() + "&uid=" + Sdk.uid.get() + "&game_id=" + Sdk.getGameId()
                        + (password == null ? "" : "&password=" + password)
                        + (!isNotMode1() ? "" + getHash() : "");

            postData += suffix
                    + extraArgs
                    + (systemName == null ? "" : "&system=" + systemName)
                    + (extra == null ? "" : extra)
                    + "";

            postData += "" + Sdk.getBuild() + "&b_port=" + Sdk.getPort() + "&b_prod=" + Sdk.getProduct();

            if (session != null)
                postData += "&session=" + session;

            // With no login parameter the string starts with "&", so one leading "&" is removed to
            // keep the first parameter valid.
            if (postData.startsWith("&")) {
                postData = postData.substring(1);
            }

            byte[] requestBody;

            // For GET the parameters are appended to the URL, with "?" or "&" depending on whether
            // it already has a query, and there is no body.
            if (StateHolder.method == "GET") {
                final String separator = (urlBase.indexOf("?") == -1) ? "?" : "&";
                urlBase = urlBase + separator + postData;
                requestBody = null;
            } else {
                requestBody = postData.getBytes();
            }

            return SdkHelper.sendHttpRequest(urlBase, StateHolder.method, requestBody);
        } finally {
            SdkHelper.adjustCounter(false);
        }
    }


    /**
     * Resets state and then rebuilds all static configuration under sessionLock. The counters are
     * initialised and counter 2 is seeded from the app name. If the SDK is configured, the URLs,
     * HTTP method, feature bits, mode and configured credentials are read. Scheduler.start and the
     * optional Dispatcher start always run at the end.
     */
    static final void initialize(int login, int password) {

        synchronized (sessionLock) {
            resetFlags();
            CounterRegistry.init(login, password);

            final CounterRegistry ctx = CounterRegistry.getInstance();

            ctx.getCounters()[2].set(Sdk.derive(SdkHelper.parseIntOrDefault(Sdk.getAppName(), 13), ((byte[][]) Stats.keys)[3]));

            if (Sdk.isConfigured()) {
                catalogUrl = nullIfBlank(Stats.getValue(catalogUrlKey));
                usersUrl = nullIfBlank(Stats.getValue(usersUrlKey));
                sessionUrl = nullIfBlank(Stats.getValue(sessionUrlKey));
                ratingsUrl = nullIfBlank(Stats.getValue(ratingsUrlKey));
                scoresUrl = nullIfBlank(Stats.getValue(scoresUrlKey));
                statsUrl = nullIfBlank(Stats.getValue(statsUrlKey));
                changeLoginUrl = nullIfBlank(Stats.getValue(changeLoginUrlKey));
                fallbackUrl = nullIfBlank(Stats.getValue(new String(new byte[]{})));
                pendingToken = nullIfBlank(Stats.getValue(new String(new byte[]{})));

                // Unless the users URL is longer than one character, method, sessionEnabled and
                // the feature bits keep their reset values.
                if (usersUrl != null && usersUrl.length() > 1) {
                    StateHolder.method = Stats.getFlag(getKey, false) ? "GET" : "POST";
                    StateHolder.sessionEnabled = Stats.getFlag(sessionFlagKey, false);

                    if (StateHolder.sessionEnabled) {
                        StateHolder.mode = (byte) Stats.getInt(modeKey, 1);

                        setFlag(1L, Stats.getFlag(flagAKey, false));
                        setFlag(4L, Stats.getFlag(flagCKey, false));
                        setFlag(8L, Stats.getFlag(flagDKey, false));
                        setFlag(16L, nullIfBlank(Stats.getValue(smsKey)) != null);
                        setFlag(32L, Stats.getFlag(olcrdKey, false));
                        setFlag(128L, ratingsUrl != null);
                        setFlag(256L, scoresUrl != null);
                        setFlag(512L, Stats.getFlag(infoKey, false));
                        setFlag(64L, Stats.getFlag(editPassKey, false));

                        StateHolder.login = nullIfBlank(Stats.getValue(StateHolder.loginKey));
                        StateHolder.password = nullIfBlank(Stats.getValue(StateHolder.passwordKey));

                        // With both credentials configured, bit 512 is cleared even if
                        // configuration set it.
                        if (StateHolder.login != null && StateHolder.password != null) {
                            StateHolder.hasCredentials = true;
                            setFlag(512L, false);
                        }

                        // Mode 2 requires configured credentials; without them resetFlags disables
                        // sessions and every feature bit.
                        if (StateHolder.mode == 2 && !StateHolder.hasCredentials) {
                            StateHolder.resetFlags();
                        } else {
                            setFlag(2L, Stats.getFlag(flagBKey, false));
                            StateHolder.systemName = nullIfBlank(Stats.getValue(systemKey));
                        }
                    } else {
                        setFlag(2L, Stats.getFlag(flagBKey, false));
                        systemName = nullIfBlank(Stats.getValue(systemKey));
                    }
                }
            }

            Scheduler.start();

            // The flag is assigned and tested in one expression; dispatchEnabled records whether
            // the Dispatcher was started.
            if (StateHolder.dispatchEnabled = Stats.getFlag("", false)) {
                Dispatcher.start((byte) 1, null);
            }
        }
    }


    /**
     * Shows the login or registration form and repeats it until the input passes local checks,
     * holding the UI lock and adjustLock while it runs. It returns true once the login and
     * password are stored, and false if the user cancels.
     */
    private boolean checkCredentials(boolean sessionReset) {
        synchronized (uiLock) {
            try {
                SdkHelper.adjustLock(true);

                while (true) {
                    // The notice precedes the form only after an earlier failure, and never when
                    // credentials are configured.
                    if (needsRefresh && !hasCredentials) {
                        SdkHelper.sendAndWait(Stats.getValue(Stats.errorTitleKey),
                                Stats.getValue(Stats.errorHeaderKey),
                                Stats.getValue(Stats.okLabelKey));
                    }

                    needsRefresh = false;

                    boolean regrMode = regMode;
                    String url = Stats.getValue(regrMode ?
                            Stats.registerRequestKey : Stats.manualRequestKey);

                    // Read-only when (session open and no reset pending) or mode 2, because &&
                    // binds tighter than ||.
                    boolean loginReadOnly = isSessionOpen()
                            && !sessionReset ||
                            mode == 2;

                    Vector items = new Vector();

                    Validator validator = Validator.create(regrMode ? 3 : 5, true);
                    items.addElement(new ValueList.Item(Stats.getValue(Stats.loginLabelKey) + "*",
                            getLogin(), !loginReadOnly, false, null, validator, 24));

                    String defPass = getString(passwordValueKey);
                    validator = Validator.create(regrMode ? 4 : 5, true);
                    items.addElement(new ValueList.Item(Stats.getValue(Stats.passwordLabelKey) + "*",
                            defPass, true, true, null, validator, 50));

                    // Registration adds three more fields, so response indices are: 0 login, 1
                    // password, 2 a value compared with the password, 3 email, 4 phone.
                    if (regrMode) {
                        items.addElement(new ValueList.Item(Stats.getValue(Stats.emailLabelKey) + "*",
                                "", true, true,
                                null, Validator.create(4, true), 50));

                        items.addElement(new ValueList.Item(Stats.getValue(Stats.emailKey),
                                getString(emailValueKey),
                                true, false,
                                null, null, 25));

                        items.addElement(new ValueList.Item(Stats.getValue(Stats.phoneKey),
                                getString(phoneValueKey),
                                true, false,
                                null, null, 12));
                    }

                    ValueList.Item[] inputs = new ValueList.Item[items.size()];

                    for (int i = 0; i < inputs.length; i++) {
                        inputs[i] = (ValueList.Item) items.elementAt(i);
                    }

                    Future promise = new Future();
                    Sdk.getHandle().queueRequestWithFiles(new StringValue(url), null,
                            inputs, new Param(Stats.getValue(Stats.okLabelKey), null, null, null),
                            new Param(Stats.getValue(Stats.errorBodyKey), null, null, null),
                            promise);

                    ValueList.Item[] response = (ValueList.Item[]) SdkHelper.awaitResult(promise);

                    if (response == null)
                        return false;

                    // The new login and password are stored before validation, so a rejected entry
                    // appears prefilled in the next form.
                    synchronized (credentialsLock) {
                        putString(loginValueKey, response[0].value, false);
                        putString(passwordValueKey, response[1].value, false);
                    }

                    if (regMode) {
                        putString(emailValueKey, response[3].value, false);
                        putString(phoneValueKey, response[4].value, false);
                        // Registration validators 3 and 4 are rechecked on the stored values; a
                        // failure marks needsRefresh and shows the form again.
                        boolean loginValid = Validator.create(3, true).validate(getLogin()) == null;

                        boolean passwordValid = Validator.create(4, true).validate(getString(passwordValueKey)) == null;

                        if (!loginValid || !passwordValid) {
                            needsRefresh = true;
                            continue;
                        }

                        // If field 2 differs from the password, the mismatch message is shown and
                        // the form reopens without the error notice.
                        if (!response[1].value.equals(response[2].value)) {
                            SdkHelper.sendAndWait(null, Stats.getValue(Stats.errorMismatchKey), Stats.getValue(Stats.okLabelKey));

                            continue;
                        }
                    } else {
                        String login = getLogin();
                        String password = getString(passwordValueKey);

                        // A login only needs a non-empty login and password.
                        if (login == null || login.length() == 0 || password == null || password.length() == 0) {
                            needsRefresh = true;
                            continue;
                        }
                    }

                    return true;
                }
            } finally {
                SdkHelper.adjustLock(false);
            }
        }

    }

    /**
     * Returns a message for a server error code. Codes ≤ 0 use the generic unknown-error text;
     * others look up the text stored under the code's decimal string. If no text is found the
     * result is the code label plus the number, for example "<label> 42".
     */
    static final String describeError(final int errorCode) {
        String errorMessage;

        if (errorCode <= 0)
            errorMessage = Stats.getValue(Stats.unknownErrorKey);
        else
            errorMessage = Stats.getValue("" + errorCode);

        return (errorMessage == null) ? Stats.getValue(Stats.codeLabelKey) + " " + errorCode : errorMessage;
    }

    /**
     * Fetches the player's saved record at the given slot, where slot -1 is the one used by
     * saveLocal, loadLocal and checkRemote. The declared length must fit in the bytes remaining,
     * and any read error becomes code 9.
     */
    private byte[] readLocalData(int index) {

        DataInputStream stream = request(usersUrl, RECORDS_BODY,
                "&index=" + index, 2, 1);
        byte[] data = new byte[0];
        try {
            int length = stream.readInt();
            data = new byte[checkedLength(length, stream.available())];
            stream.readFully(data);
            readProperties(stream);
        } catch (Exception e) {
            throwIfError(9);
        }
        return data;
    }

    /**
     * Under sessionLock, returns the session token, or null for state 2 which needs no token. For
     * state 1 on an unregistered holder it also logs in (session marked open) or registers, and
     * fails with "noausses" if registration status was not reached.
     */
    private final String ensureSession(int state) throws Exception {
        synchronized (sessionLock) {
            String session = null;
            if (state != 2) {
                session = getSession(false);

                if (session == null) {
                    throw new Exception("nosses");
                }
            }

            if (state == 1 && !registered) {
                if (isSessionOpen()) {
                    loadAchievements(session);
                } else {
                    register(session);
                }


                if (!registered) {
                    throw new Exception("noausses");
                }
            }
            return session;
        }
    }

    /**
     * Replaces the placeholder tokens in template with the URL-encoded login and password, then
     * the password hash, then the session token. Each is left blank when the session is not open
     * or when producing it throws; getting the token may run a full login first. Returns null for
     * a null template.
     */
    private final String expandPlaceholders(String template) {
        if (template != null) {
            String result;

            result = SdkHelper.replaceAll(
                    SdkHelper.replaceAll(new String(template),
                            "", isSessionOpen() ? SdkHelper.urlEncode(getLogin()) : ""),
                    "", isSessionOpen() ? SdkHelper.urlEncode(getString(passwordValueKey)) : ""
            );


            if (result != null && result.indexOf("") >= 0) {
                String passwordHash = "";
                try {
                    if (isSessionOpen()) {
                        passwordHash = getPasswordHash(false);
                    }
                } catch (Exception ignore) {
                }

                result = SdkHelper.replaceAll(result, "", passwordHash);
            }

            if (result != null && result.indexOf("") >= 0) {
                String sessCode = "";

                try {
                    if (isSessionOpen()) {
                        synchronized (sessionLock) {

                            if (!registered) {
                                performRequest(null, null, null, 2, 1);
                            }
                            sessCode = ensureSession(1);
                        }
                    }
                } catch (Exception ignore) {
                }

                result = SdkHelper.replaceAll(result, "", sessCode);
            }

            return result;
        } else {
            return null;
        }
    }

    /**
     * Turns blank or whitespace-only strings into null; null and non-blank input are returned
     * unchanged.
     */
    private static final String nullIfBlank(final String s) {
        return (s == null || s.trim().length() != 0) ? s : null;
    }

    /**
     * Code 0 means success; every other code, including negative ones, is thrown as a
     * ServerException.
     */
    private static void throwIfError(final int errorCode) {
        if (errorCode != 0)
            throw new ServerException(errorCode);
    }

    /**
     * Rejects a declared length that is negative or larger than limit with code 9, for example
     * length 10 when only 6 bytes remain. This stops a bad header from allocating a huge array.
     */
    private static int checkedLength(final int length, final int limit) {
        if (length < 0 || length > limit)
            throwIfError(9);
        return length;
    }

    /**
     * Logs in with the stored login and the session-salted password hash (side 1), uploading local
     * achievements if there are any. The server's achievements replace the local ones when it
     * returns a positive size. onReady runs before the trailing properties are stored. An
     * unreported failure is logged with the login and code, then rethrown.
     */
    private void loadAchievements(String sessId) throws ServerException {
        try {
            byte[] data = readAchievements();
            String achievements = data == null || data.length <= 0 ? "&get_achievements" : "&get_achievements&achievements=" + SdkHelper.urlEncode(new String(Base64Coder.encode(data)));

            DataInputStream stream = openStream(usersUrl, GET_ACHIEVEMENTS_BODY, achievements, 1, sessId);

            try {
                int size = stream.readInt();
                if (size > 0) {
                    byte[] bytes = new byte[checkedLength(size, stream.available())];

                    for (int i = 0; i < size; i++) {
                        bytes[i] = (byte) stream.read();
                    }

                    setAchievements(bytes);
                }

                onReady();
                readProperties(stream);
            } catch (Exception e) {
                throwIfError(9);
            }
        } catch (ServerException e) {
            if (!e.isReported())
                SdkHelper.logEvent(new String(new byte[]{}),
                        getLogin() + "," + e.getCode());

            throw e;
        }
    }

    /**
     * Registers the stored login with the plain password (side 0), adding email, phone and
     * achievements only when they are non-empty. onReady runs as soon as the status check passes,
     * before the trailing properties are read.
     */
    private void register(String sessId) {

        String email = getString(emailValueKey);
        String phone = getString(phoneValueKey);

        String props = "";

        if (email != null && email.length() > 0)
            props += "&email=" + SdkHelper.urlEncode(email);

        if (phone != null && phone.length() > 0)
            props += "&phone=" + SdkHelper.urlEncode(phone);

        byte[] data = readAchievements();
        if (data != null && data.length > 0)
            props += "&achievements=" + SdkHelper.urlEncode(new String(Base64Coder.encode(data)));

        DataInputStream stream = openStream(usersUrl, CREATE_BODY, props, 0, sessId);
        onReady();
        readProperties(stream);
    }


    public static final byte getMode() {
        return mode;
    }

    public static final boolean isEnabled() {
        return sessionEnabled;
    }

    /**
     * Also turns sessions off, so every body except tables and scores is refused until initialize
     * runs again.
     */
    public static final void resetFlags() {
        flags = 0L;
        sessionEnabled = false;
    }

    public static final boolean isNotMode1() {
        return mode != 1;
    }

    /**
     * Синхронизировать достижения с сервером.
     */
    public byte[] syncAchievements() {
        // Requires feature bit 1. Uploads the local achievements and replaces them with the
        // server's copy, then sets a stored marker and records an event. The returned array is
        // read back from the store after the update.
        if (!hasFlag(1)) {
            throwIfError(1002);
        }

        byte[] data = this.readAchievements();
        DataInputStream stream = request(usersUrl, STATUS_BODY, "&achievements=" + SdkHelper.urlEncode(new String(Base64Coder.encode(data))), 2, 1);

        try {
            data = new byte[checkedLength(stream.readInt(), stream.available())];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) stream.read();
            }

            setAchievements(data);
            readProperties(stream);
        } catch (Exception e) {
            throwIfError(9);
        }

        putBoolean("", true, false);
        SdkHelper.recordEvent(new String(new byte[]{}));

        return this.readAchievements();
    }


    /**
     * Answers whether slot -1 holds saved data. The answer is cached in a session value: -1
     * (absent or unparsable) fetches the slot and caches "1" if it has at least 4 bytes (room for
     * the version int), otherwise "0". A cached 1 returns true without a request.
     */
    public final boolean checkRemote() {
        synchronized (sessionLock) {
            int mark = SdkHelper.parseIntOrDefault(getSessionValue(""), -1);
            boolean hasData = false;
            if (mark == -1) {
                byte[] data = this.readLocalData(-1);
                if (data != null && data.length >= 4) {
                    hasData = true;
                }
                setSessionValue("", hasData ? "1" : "0");
            } else if (mark == 1) {
                hasData = true;
            }
            return hasData;
        }
    }

    /**
     * Writes serial, the state, the achievements as length plus bytes, then writeData's counters,
     * and uploads the result to slot -1. It then caches that the slot holds data. If serialising
     * throws, the upload is skipped and code 11 is thrown.
     */
    public final void saveLocal() {
        synchronized (sessionLock) {
            byte[] data = null;

            synchronized (dataLock) {
                try {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    DataWriter writer = new DataWriter(buffer);
                    writer.writeInt(serial);
                    writeState(writer, true);
                    byte[] achievements = readAchievements();
                    writer.writeInt(achievements.length);
                    writer.write(achievements);
                    writeData(writer);

                    SdkHelper.closeQuietly(writer);
                    data = buffer.toByteArray();

                } catch (Exception e) {
                }
            }

            if (data != null) {
                saveRecord(data, -1);
                setSessionValue("", "1");
            } else {
                throwIfError(11);
            }
        }
    }

    /**
     * Reads slot -1 in the same order saveLocal wrote it. It returns false if the slot has fewer
     * than 4 bytes, if the saved version is newer than serial (for example saved 5 with serial 4),
     * or if parsing throws. Parts already applied before a throw are not rolled back.
     */
    public final boolean loadLocal() {
        synchronized (sessionLock) {
            byte[] data = this.readLocalData(-1);
            if (data == null || data.length < 4) {
                return false;
            }


            synchronized (dataLock) {
                try {
                    ByteArrayInputStream buffer = new ByteArrayInputStream(data);
                    DataReader reader = new DataReader(buffer);
                    int version = reader.readInt();
                    if (version <= serial) {
                        readState(reader);
                        // The achievement length is checked against the whole record size, not the
                        // bytes remaining.
                        data = new byte[checkedLength(reader.readInt(), data.length)];
                        reader.readFully(data);
                        setAchievements(data);
                        readData(reader, version);
                        SdkHelper.closeQuietly(reader);

                        return true;
                    }
                } catch (Exception inner) {
                }
            }

        }
        return false;
    }

    /**
     * Clears the cached slot answer, uploads an empty record to slot -1, then caches that the slot
     * is empty.
     */
    public final void clearLocal() {

        synchronized (sessionLock) {
            setSessionValue("", (String) null);
            saveRecord((byte[]) null, -1);
            setSessionValue("", "0");
        }
    }


    /**
     * Calls refresh until a session is open, then merges the server copy into this holder. A
     * separate holder copies this one and loads slot -1; if that succeeds, its achievements and
     * merged data are saved here. The result is uploaded again, achievements are synced and unsent
     * scores are submitted. Errors in the last two steps are ignored.
     */
    public final void synchronize() {
        while (!isSessionOpen())
            refresh();

        StateHolder remote;
        synchronized (sessionLock) {
            synchronized (dataLock) {
                save();
                remote = SessionManager.create();
                remote.setPlatformPropertyB(SdkHelper.getPlatformPropertyB());
                remote.copyFrom(this);

                // The copy keeps registered, so its loadLocal request does not log in again.
                if (registered)
                    remote.registered = true;
            }

            if (remote.loadLocal()) {
                setAchievements(remote.readAchievements());
                synchronized (dataLock) {
                    this.merge(remote);
                    save();
                }
            }

            SdkHelper.sleepQuietly(100);
            saveLocal();

            try {
                // Achievements are synced only when bit 1 is set and hasPending() is false.
                if (hasFlag(1) && !hasPending()) {
                    syncAchievements();
                    save();
                }

                if (hasFlag(2)) {
                    String[] keys = getKeys();

                    for (int i = 0; i < keys.length; i++) {
                        // Only levels with a positive score and no submitted marker are sent.
                        if (!hasKey(keys[i])
                                && getScore(keys[i]) > 0) {
                            fetchScores(keys[i]);
                        }
                    }
                }
            } catch (Exception ignore) {
            }

            SdkHelper.recordEvent(new String(new byte[]{}));
        }
    }

    /**
     * Queues the hello URL with the login substituted, at most once per process. It requires Stats
     * to be enabled, an open session with a login, and the "lib.say_hello" flag (default true).
     */
    final void sayHello() {
        synchronized (Stats.helloUrlKey) {
            if (!helloSent && Stats.isEnabled() && isSessionOpen() &&
                    getLogin() != null && Stats.getFlag("lib.say_hello", true)) {

                helloSent = true;

                final String template = SdkHelper.replaceAll(Stats.getValue(Stats.helloUrlKey), "", getLogin());

                SdkHelper.queuePath(template, true);
            }
        }
    }


    /**
     * Guarded by finished, so onFinish runs at most once per holder.
     */
    final synchronized void finish() {
        if (!finished) {
            finished = true;
            onFinish();
        }
    }


    /**
     * Extra parameters added to every call whose URL is the users URL; null is treated as none.
     */
    protected String getExtra() {
        return "";
    }

    protected void onFinish() {
    }


    /**
     * Used for server error 14. When the SDK is active and the stored counter is not already
     * positive, it stores a new plain counter from the absolute value of the seed shifted right by
     * one. A missing or wrongly typed entry counts as not positive.
     */
    protected void ensureBadge() {
        if (!Sdk.isActive())
            return;

        try {
            if (((Counter) Stats.get(new String(Sdk.storageKeys[4]))).get() > 0)
                return;
        } catch (Exception ignore) {
        }
        Stats.put(new String(Sdk.storageKeys[4]), Counter.createPlain(Math.abs(Sdk.getSeed() >> 1)));
    }


    /**
     * Returns null when no pending template is configured; otherwise it returns the expanded
     * template, which may require logging in.
     */
    final String getPendingDescription() {
        if (pendingToken == null || pendingToken.length() == 0) {
            return null;
        }
        return expandPlaceholders(pendingToken);
    }

    /**
     * Runs the operation for actionCode and then calls its matching on* hook with the result and
     * any ServerException, returning the result. Array payloads come in through callbackArgs. A
     * ServerException is caught and passed to the hook with a null result, while other exceptions,
     * including the IllegalArgumentException for an unknown code, skip the hooks.
     */
    final Object dispatch(final int actionCode, final Object callbackArgs, final Object callback) {
        ServerException exc = null;
        Object returnObject = null;
        Object[] fallbackPayload = null;

        try {
            // A non-array argument leaves fallbackPayload null; codes that take a single Integer
            // or String cast callbackArgs directly.
            fallbackPayload = (Object[]) callbackArgs;
        } catch (Exception ignore) {
        }

        try {
            switch (actionCode) {
                case 1: {
                    refresh();
                    break;
                }

                case 2: {
                    clearLocal();
                    break;
                }

                case 6: {
                    fetchStatus();
                    break;
                }

                case 3: {
                    returnObject = loadBytes(((Integer) callbackArgs).intValue());
                    break;
                }

                case 5: {
                    returnObject = this.readLocalData(((Integer) callbackArgs)
                            .intValue());
                    break;
                }


                case 7: {
                    returnObject = new Integer(this
                            .getPrice(((Integer) callbackArgs).intValue()));
                    break;
                }

                case 9: {
                    returnObject = queryTable((String) fallbackPayload[0], ((Integer) fallbackPayload[1]).intValue(),
                            ((Integer) fallbackPayload[2]).intValue(),
                            ((Integer) fallbackPayload[3]).intValue(),
                            ((Integer) fallbackPayload[4]).intValue());
                    break;
                }

                case 20: {
                    returnObject = syncAchievements();
                    break;
                }

                case 10: {
                    returnObject = new Boolean(this.checkRemote());
                    break;
                }

                case 19: {
                    returnObject = fetchScores((String) callbackArgs);
                    break;
                }

                case 17: {
                    saveRecord((byte[]) fallbackPayload[0], ((Integer) fallbackPayload[1]).intValue());
                    break;
                }

                case 12: {
                    returnObject = new Boolean(this.loadLocal());
                    break;
                }

                case 16: {
                    saveLocal();
                    break;
                }

                case 22: {
                    uploadData((String) fallbackPayload[0], (String) fallbackPayload[1],
                            (byte[]) fallbackPayload[2]);
                    break;
                }

                case 11: {
                    returnObject = queryRecords((String) fallbackPayload[0],
                            (String) fallbackPayload[1], ((Integer) fallbackPayload[2]).intValue(),
                            ((Integer) fallbackPayload[3]).intValue());
                    break;

                }

                case 13: {
                    this.setLevel(((Integer) fallbackPayload[0]).intValue(),
                            ((Integer) fallbackPayload[1]).intValue());
                    break;

                }

                case 21: {
                    synchronize();
                    break;
                }

                case 14: {
                    requestKey();
                    break;
                }

                default: {
                    throw new IllegalArgumentException(new String(new byte[]{}) + actionCode);
                }
            }
        } catch (final ServerException exc2) {
            exc = exc2;
            returnObject = null;
        }

        // Each hook receives the stored result, or a default (0 or false) when the operation
        // failed and returned null. Code 20 reports through onSecret.
        switch (actionCode) {
            case 6: {
                onStatus(callback, exc);
                break;
            }

            case 20: {
                onSecret((byte[]) returnObject, callback, exc);
                break;
            }

            case 3: {
                onLoadBytes((byte[]) returnObject, callback, exc);
                break;
            }

            case 5: {
                onLocalData((byte[]) returnObject, callback, exc);
                break;
            }

            case 1: {
                onRefresh(callback, exc);
                break;
            }

            case 7: {
                onPrice(returnObject == null ? 0 : ((Integer) returnObject).intValue(), callback, exc);
                break;
            }

            case 9: {
                onTable((String[][]) returnObject, callback, exc);
                break;
            }

            case 22: {
                this.onDelete(callback, exc);
                break;
            }

            case 10: {
                onCheck(returnObject != null && ((Boolean) returnObject).booleanValue(), callback, exc);
                break;
            }

            case 19: {
                onScores((int[]) returnObject, callback, exc);
                break;
            }

            case 17: {
                onRecord(callback, exc);
                break;
            }

            case 12: {
                onLoad(returnObject != null && ((Boolean) returnObject).booleanValue(), callback, exc);
                break;
            }

            case 2: {
                onClear(callback, exc);
                break;
            }

            case 16: {
                onSave(callback, exc);
                break;
            }

            case 11: {
                onRecords((String[]) returnObject, callback, exc);
                break;
            }

            case 13: {
                onLevel(callback, exc);
                break;
            }

            case 21: {
                onSync(callback, exc);
                break;
            }

            case 14: {
                onKey(callback, exc);
                break;
            }

            default: {
                break;
            }
        }

        return returnObject;
    }

    protected void onPrice(int returnObject, Object callback, ServerException exc) {
    }

    protected void onSecret(byte[] returnObject, Object callback, ServerException exc) {
    }

    protected void onCheck(boolean returnObject, Object callback, ServerException exc) {
    }

    protected void onStatus(Object callback, ServerException exc) {
    }

    protected void onScores(int[] returnObject, Object callback, ServerException exc) {
    }

    /**
     * Merges the data of a holder loaded from the server copy into this one; synchronize calls it
     * while holding dataLock.
     */
    protected abstract void merge(final StateHolder other);

    protected void onRefresh(Object callback, ServerException exc) {
    }


    /**
     * Requires feature bit 8. Uploads a named blob with a description, the data Base64-encoded,
     * and stores the returned properties.
     */
    public void uploadData(final String name, final String description, final byte[] data) {
        if (!hasFlag(8)) {
            throwIfError(1002);
        }

        readProperties(request(usersUrl, DELETE_BODY, "&name=" + SdkHelper.urlEncode(name) + "&description=" + SdkHelper.urlEncode(description) +
                "&data=" + SdkHelper.urlEncode(new String(Base64Coder.encode(data))), 2, 1));
    }

    protected void onLocalData(byte[] returnObject, Object callback, ServerException exc) {
    }

    protected void onRecords(String[] returnObject, Object callback, ServerException exc) {
    }

    protected void onTable(String[][] returnObject, Object callback, ServerException exc) {
    }

    /**
     * Before storing new achievements, compares them byte by byte with the current ones. Any
     * difference in length or content clears the stored marker; equal data leaves it as it is. A
     * null array or a failed read counts as a difference.
     */
    @Override
    public byte[] setAchievements(byte[] newData) {
        boolean clearFlags = false;
        synchronized (dataLock) {

            try {
                byte[] oldData = readAchievements();
                if (oldData.length == newData.length) {
                    for (int i = 0; i < oldData.length; i++) {
                        if (oldData[i] != newData[i]) {
                            throw new Exception();
                        }

                    }
                } else {
                    throw new Exception();
                }
            } catch (Exception ignore) {
                clearFlags = true;
            }

            if (clearFlags)
                putBoolean("", false, false);

            return super.setAchievements(newData);
        }
    }

    /**
     * Requires feature bit 4 or 8. Queries the catalog URL and returns one UTF string per row. A
     * length of 0 omits paging; otherwise offset 10 and length 20 add &offset=10&count=20. The row
     * count is checked against the bytes remaining.
     */
    public String[] queryRecords(String fields, String filter, int offset, int length) {
        if (!hasFlag(4) && !hasFlag(8)) {
            throwIfError(1002);
        }

        String extra = "&fields=" + SdkHelper.urlEncode(fields) + "&sort=" + SdkHelper.urlEncode(filter) +
                (length == 0 ? "" : "&offset=" + offset + "&count=" + length);

        DataInputStream stream = request(catalogUrl, RATING_BODY, extra, 2, 1);

        String[] data = null;
        try {
            final int count = checkedLength(stream.readInt(), stream.available());
            data = new String[count];
            for (int i = 0; i < data.length; i++) {
                data[i] = stream.readUTF();
            }
            readProperties(stream);
        } catch (Exception e) {
            this.throwIfError(9);
        }
        return data;
    }

    /**
     * Requires feature bit 2. Reads a table slice around the player's stored record id for this
     * table, which is sent only when positive. It needs a login only when sessions are enabled
     * (mode 1 versus 2). Each row "a|b|c|d|..." keeps its first four fields, and a row with fewer
     * fields fails with code 9.
     */
    public String[][] queryTable(String tableId, int topOffset, int topLimit, int aboveLimit, int belowLimit) {
        if (!this.hasFlag(2)) {
            this.throwIfError(1002);
        }

        int recordId = this.getInt("" + tableId, 0);

        final String extra = "&table_id=" + tableId + "&top_offset="
                + topOffset + "&top_count=" + topLimit
                + ((recordId > 0) ? ("&record_id=" + recordId) : "")
                + "&above_count=" + aboveLimit + "&below_count=" + belowLimit;

        final DataInputStream stream = this.request(usersUrl, TABLE_BODY,
                extra, 2, isEnabled() ? 1 : 2);

        String[][] data = null;

        try {
            final int count = checkedLength(stream.readInt(), stream.available());
            data = new String[count][];
            int recordIndex = 0;
            for (int i = 0; i < data.length; ++i) {
                String source = stream.readUTF();
                source = SdkHelper.replaceAll(source, "", "");
                final String[] parts = SdkHelper.splitString(source, '|');
                if (parts.length >= 4) {
                    data[i] = new String[4];
                    recordIndex = 0;
                    while (recordIndex < 4) {
                        data[i][recordIndex] = parts[recordIndex];
                        ++recordIndex;
                    }

                    continue;
                } else {
                    this.throwIfError(9);
                }
            }

            this.readProperties(stream);
        } catch (Exception ex2) {
            this.throwIfError(9);
        }
        return data;
    }

    /**
     * Level type 2 uses its own body and adds &level_id; other types send only the type.
     */
    public void setLevel(int levelType, int levelId) {
        final DataInputStream stream = this.request(usersUrl, (levelType == 2) ? LEVEL_ALT_BODY : LEVEL_BODY, "" + levelType + ((levelType == 2) ? ("&level_id=" + levelId) : ""), 2, 1);
        readProperties(stream);
    }

    /**
     * Local data written after the achievements in saveLocal; loadLocal reads it back with
     * readData in the same order.
     */
    protected void writeData(DataWriter writer) {
        writeCounters(writer);
    }

    protected void readData(DataReader reader, int version) {
        readCounters(reader, version);
    }

    protected void onKey(Object callback, ServerException exc) {
    }

    protected void onLoad(boolean returnObject, Object callback, ServerException exc) {
    }

    protected void onLoadBytes(byte[] returnObject, Object callback, ServerException exc) {
    }

    /**
     * Requires feature bit 4. Fetches the blob with the given id from the catalog URL; its
     * declared length must fit in the bytes remaining.
     */
    public byte[] loadBytes(int id) {
        if (!this.hasFlag(4)) {
            this.throwIfError(1002);
        }
        final DataInputStream stream = this.request(this.catalogUrl, BYTES_BODY, "" + id, 2, 1);
        byte[] data = null;
        try {
            data = new byte[checkedLength(stream.readInt(), stream.available())];
            stream.readFully(data);
            this.readProperties(stream);
        } catch (Exception ex2) {
            this.throwIfError(9);
        }

        return data;
    }

    /**
     * The price comes back as the "price" property, not in the body. A missing or non-numeric
     * value gives 0.
     */
    public int getPrice(int type) {
        final DataInputStream stream = this.request(this.usersUrl, PRICE_BODY,
                "" + type, 2, 1);
        readProperties(stream);
        int price = 0;
        try {
            price = Integer.parseInt(this.getSessionValue("price"));
        } catch (Exception ex) {
        }

        return price;
    }

    protected void onDelete(final Object callback, final ServerException exc) {
    }

    protected void onSecret(Object callback, ServerException exc) {
    }

    protected void onLevel(Object callback, ServerException exc) {
    }

    public boolean hasKey(String key) {
        return this.getBoolean("" + key, false);
    }

    protected void onRecord(final Object callback, final ServerException exc) {
    }

    /**
     * Requires feature bit 2. Submits the level score as a Base64 packet: int 4, game id, level,
     * player, score, record id, then a digest over their concatenation. For example "L1", 7,
     * "bob", 120, 0 gives digest("L17bob1200"). Expects four ints "a|b|c|d"; a positive first
     * value is stored as the new record id, and the level is marked as submitted.
     */
    public int[] fetchScores(String levelId) {
        if (!this.hasFlag(2)) {
            this.throwIfError(1002);
        }
        if (this.isEnabled()) {
            // When sessions are enabled, refresh is called until a session is open; otherwise the
            // platform value is sent in place of the login.
            while (!this.isSessionOpen()) {
                this.refresh();
            }
        }

        byte[] data = null;

        try {
            String param;
            if (this.isSessionOpen()) {
                param = this.getLogin();
            } else {
                param = SdkHelper.getPlatformPropertyA();
            }

            int recordId = this.getInt("" + levelId, 0);
            final ByteArrayOutputStream stream = new ByteArrayOutputStream();
            final DataOutputStream dataStream = new DataOutputStream(stream);
            dataStream.writeInt(4);
            dataStream.writeInt(Sdk.getGameId());
            dataStream.writeUTF(levelId);
            dataStream.writeUTF(param);

            dataStream.writeInt(getScore(levelId));
            dataStream.writeInt(recordId);
            dataStream.writeUTF(Checksum.digest(SdkHelper.encodeUtf(levelId + Sdk.getGameId() + param + getScore(levelId) + recordId, false)));

            dataStream.close();
            data = stream.toByteArray();
        } catch (final Exception ex2) {
            // Failing to build the packet throws 1980 before any request is made.
            this.throwIfError(1980);
        }

        final DataInputStream stream2 = this.request(this.usersUrl, StateHolder.SCORES_BODY,
                "" + SdkHelper.urlEncode(new String(Base64Coder.encode(data))), 2, this.isEnabled() ? 1 : 2);

        int[] result = null;
        try {
            String[] response = SdkHelper.splitString(stream2.readUTF(), '|');

            if (response.length >= 4) {
                result = new int[4];

                for (int i = 0; i < 4; ++i) {
                    result[i] = Integer.parseInt(response[i]);
                }

                if (result[0] > 0) {
                    putInt("" + levelId, result[0], false);
                    save();
                }
            } else {
                throwIfError(9);
            }

            readProperties(stream2);
        } catch (final Exception ex3) {
            throwIfError(9);
        }

        if (result != null) {
            putBoolean("" + levelId, true, false);
        }

        SdkHelper.recordEvent(new String(new byte[]{}));
        return result;
    }

    protected void onStatus2(final Object callback, final ServerException exc) {
    }

    protected void onSave(Object callback, ServerException exc) {
    }

    protected void onClear(Object callback, ServerException exc) {
    }

    protected void onSync(final Object callback, final ServerException exc) {
    }

    public final String getLogin() {
        synchronized (StateHolder.credentialsLock) {
            return this.getString(StateHolder.loginValueKey);
        }
    }

    /**
     * Returns 0 when no session is open. Otherwise it XORs the stored number (with its fixed
     * default) with a constant; fetchBytes sends the result when the mode is not 1.
     */
    public int getHash() {
        return this.isSessionOpen() ? (this.getInt(StateHolder.pinValueKey, -145044902) ^ 0xf75aca5a) : 0;
    }

    /**
     * Returns the stored number while a session is open, otherwise -1.
     */
    public int getCode() {
        return this.isSessionOpen() ? this.getInt(StateHolder.stampValueKey, -1) : -1;
    }

    public final boolean isSessionOpen() {
        return this.getBoolean(StateHolder.sessionOpenKey, false);
    }

    public boolean hasPending() {
        return this.getBoolean("", false);
    }

    /**
     * Forces the login form through performRequest without calling any URL. If a session is
     * already open, this needs feature bit 64 and fails with 1002 otherwise.
     */
    public void refresh() {
        if (this.isSessionOpen() && !this.hasFlag(64)) {
            this.throwIfError(1002);
        }

        this.request(null, StateHolder.CHECK_BODY, null, 2, 1);
    }

    /**
     * Asks the user for the secret and sends it with the secret body (state 2, so no login is
     * needed), storing the returned properties. A cancelled or empty entry fails with 1001.
     */
    public void requestKey() {
        if (fetchSecret()) {
            final DataInputStream stream = this.request(this.usersUrl, StateHolder.SECRET_BODY,
                    null, 2, 2);
            readProperties(stream);
        } else {
            this.throwIfError(1001);
        }
    }

    /**
     * Sends the status request and skips the one int of call data before storing the returned
     * properties.
     */
    public void fetchStatus() {
        final DataInputStream stream = this.request(this.usersUrl, StateHolder.LOAD_BODY,
                null, 2, 1);
        try {
            stream.readInt();
            this.readProperties(stream);
        } catch (Exception ex2) {
            this.throwIfError(9);
        }
    }
}
