package com.valrotor.core;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.valrotor.core.exception.LimaErrorException;
import com.valrotor.core.messagePackRequest.MessageRequest;
import com.valrotor.core.messagePackRequest.RequestBoolean;
import com.valrotor.core.messagePackRequest.RequestChmod;
import com.valrotor.core.messagePackRequest.RequestClose;
import com.valrotor.core.messagePackRequest.RequestEmpty;
import com.valrotor.core.messagePackRequest.RequestMakeDirectory;
import com.valrotor.core.messagePackRequest.RequestOpen;
import com.valrotor.core.messagePackRequest.RequestOpenUrlWithOption;
import com.valrotor.core.messagePackRequest.RequestPin;
import com.valrotor.core.messagePackRequest.RequestRead;
import com.valrotor.core.messagePackRequest.RequestStat;
import com.valrotor.core.messagePackRequest.RequestWrite;

import java.io.IOException;
import java.util.Map;

public abstract class BaseCoreRequestManager {

    protected static final String ARGS_KEY = "args";
    private static final String CMD_KEY = "cmd";

    public static native String posixErrorDomain(int code);

    protected Context context;

    static {
        System.loadLibrary("core");
    }

    /**
     * Check if we are currently connected on internet
     *
     * @return true we have a connection
     * @return false we do not have a connection
     */
    public static boolean isConnected(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm.getActiveNetworkInfo() != null);
    }

    /**
     * @param command       - Request to call
     * @param data          - Request arguments
     * @param coreStarted   - To indicate if core is started
     * @return Object  - return the value of data request
     * @throws IOException
     * @throws LimaErrorException
     */
    public abstract Object postCommand(String command, Object[] data, boolean coreStarted) throws IOException, LimaErrorException;

    /**
     * @param command
     * @param data
     * @param checkCoreStarted
     * @param coreStarted
     * @param withCoreResponse
     * @return Object
     * @throws IOException
     * @throws LimaErrorException
     */
    public abstract Object postCommand(String command, Object[] data, boolean checkCoreStarted, boolean coreStarted, boolean withCoreResponse) throws IOException, LimaErrorException;

    /**
     * @param command       - Request to call
     * @param messageRequest          - Request arguments
     * @param coreStarted   - To indicate if core is started
     * @return Object  - return the value of data request
     * @throws IOException
     * @throws LimaErrorException
     */
    public abstract Object postCommand(String command, MessageRequest messageRequest, boolean coreStarted) throws IOException, LimaErrorException;

    /**
     * @param command
     * @param messageRequest
     * @param checkCoreStarted
     * @param coreStarted
     * @param withCoreResponse
     * @return Object  - return the value of data request
     *                 or CoreResponse if withCoreResponse is true
     * @throws IOException
     * @throws LimaErrorException
     */
    public abstract Object postCommand(String command, MessageRequest messageRequest, boolean checkCoreStarted, boolean coreStarted, boolean withCoreResponse) throws IOException, LimaErrorException;
    /**
     * @param command       - Request to call
     * @param data          - Request arguments
     * @param coreStarted   - To indicate if core is started
     * @return Object  - return the value of data request
     * @throws IOException
     * @throws LimaErrorException
     */
    public abstract Object postCommand(String command, Map data, boolean coreStarted) throws IOException, LimaErrorException;

    /**
     * @param command
     * @param data
     * @param checkCoreStarted
     * @param coreStarted
     * @param withCoreResponse
     * @return Object
     * @throws IOException
     * @throws LimaErrorException
     */
    public abstract Object postCommand(String command, Map data, boolean checkCoreStarted, boolean coreStarted, boolean withCoreResponse) throws IOException, LimaErrorException;

    void setRequestArgs(String command, MessageRequest messageRequest, Map<String, Object> data) {
        data.put(CMD_KEY, command);
        data.put(ARGS_KEY, messageRequest);
    }


    public void setContext(Context context) {
        this.context = context;
    }

    void setRequestArgs(String command, Object[] params, Map<String, Object> data) {
        data.put(CMD_KEY, command);

        if (LICommand.OPEN.equals(command)) {
            final RequestOpen requestOpen = new RequestOpen();
            requestOpen.path = (String) params[0];
            requestOpen.option = (int) params[1];
            data.put(ARGS_KEY, requestOpen);
        } else if (LICommand.CLOSE.equals(command)) {
            final RequestClose requestClose = new RequestClose();
            requestClose.fileDescriptor = (int) params[0];
            data.put(ARGS_KEY, requestClose);
        } else if (LICommand.READ.equals(command)) {
            final RequestRead requestRead = new RequestRead();
            requestRead.fileDescriptor = (int) params[0];
            requestRead.length = (int) params[1];
            requestRead.offset = (long) params[2];
            data.put(ARGS_KEY, requestRead);
        } else if (LICommand.WRITE.equals(command)) {
            final RequestWrite requestWrite = new RequestWrite();
            requestWrite.fd = (int) params[0];
            requestWrite.off = (long) params[1];
            requestWrite.buf = (byte[]) params[2];
            data.put(ARGS_KEY, requestWrite);
        } else if (LICommand.PIN.equals(command)) {
            final RequestPin requestPin = new RequestPin();
            requestPin.shouldPin = (boolean) params[0];
            requestPin.path = (String) params[1];
            data.put(ARGS_KEY, requestPin);
        } else if (LICommand.MKDIR.equals(command)) {
            final RequestMakeDirectory requestPin = new RequestMakeDirectory();
            requestPin.path = (String) params[0];
            requestPin.option = (short) params[1];
            data.put(ARGS_KEY, requestPin);
        } else if (LICommand.CHMOD.equals(command)) {
            final RequestChmod requestChmod = new RequestChmod();
            requestChmod.path = (String) params[0];
            requestChmod.perm = (short) params[1];
            data.put(ARGS_KEY, requestChmod);
        } else if (LICommand.STAT.equals(command)) {
            final RequestStat requestChmod = new RequestStat();
            requestChmod.path = (String) params[0];
            data.put(ARGS_KEY, requestChmod);
        } else if (LICommand.OPEN_URL.equals(command)) {
            final RequestOpenUrlWithOption openUrlWithOption= new RequestOpenUrlWithOption();
            openUrlWithOption.path = (String) params[0];
            if (params.length > 1) {
                openUrlWithOption.option = (String) params[1];
            }
            data.put(ARGS_KEY, openUrlWithOption);
        } else if (LICommand.LOGIN.equals(command)) {
            data.put(ARGS_KEY, params[0]);
        } else if (LICommand.SET_NETWORK_STATE.equals(command)) {
            data.put(ARGS_KEY, params);
        }else {
            if (params.length > 0) {
            if (params.length == 1 && params[0] instanceof Boolean) {
                final RequestBoolean requestBoolean = new RequestBoolean();
                requestBoolean.value = (boolean) params[0] ? 1 : 0;
                data.put(ARGS_KEY, requestBoolean);
            } else if (params.length == 1 && params[0] instanceof String) {
                final RequestStat requestChmod = new RequestStat();
                requestChmod.path = (String) params[0];
                data.put(ARGS_KEY, requestChmod);
            } else {
                data.put(ARGS_KEY, params);
            }
        } else if (params.length == 0) {
            data.put(ARGS_KEY, new RequestEmpty());
        }
    }

    }
}
