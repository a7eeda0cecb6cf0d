package com.valrotor.core;

import com.valrotor.core.exception.LimaErrorException;
import com.valrotor.core.messagePackRequest.MessageRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.msgpack.MessagePack;
import org.msgpack.MessageTypeException;
import org.msgpack.packer.Packer;
import org.msgpack.unpacker.Unpacker;

/**
 * Manager for all request communication with
 * Lima C libraries.
 */
public class CoreRequestManager extends BaseCoreRequestManager {

    static {
        System.loadLibrary("core");
    }

    /**
     * Call core with given parameters
     *
     * @param command request to be called
     * @param data    request argument
     * @return   Object request result
     * @throws IOException if we can't read request result
     * @throws LimaErrorException request result is an error
     */
    public Object postCommand(final String command, final Object[] data, final boolean coreStarted) throws IOException, LimaErrorException {
        return postCommand(command,data,true,coreStarted,false);
    }

    public Object postCommand(final String command, final MessageRequest messageRequest, final boolean coreStarted) throws IOException, LimaErrorException {
        return postCommand(command,messageRequest,true,coreStarted,false);
    }

    public Object postCommand(final String command, final Map data, final boolean coreStarted) throws IOException, LimaErrorException {
        return postCommand(command,data,true,coreStarted,false);
    }


    /**
     * Call core with given parameters
     *
     * @param command request to be called
     * @param messageRequest    request argument
     * @return   Object request result
     * @throws IOException if we can't read request result
     * @throws LimaErrorException request result is an error
     */
    public Object postCommand(final String command, final MessageRequest messageRequest, final boolean checkCoreStarted, final boolean coreStarted, final boolean withCoreResponse) throws IOException, LimaErrorException {
        // Result data container
        int errorCode = -1;

        // Getting data for Core's method
        final Map<String, Object> data = new HashMap<>();
        setRequestArgs(command, messageRequest, data);

        // We pack the arguments and give them to the core

        final MessagePack message = new MessagePack();

        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        Packer packer = message.createPacker(outputStream);
        packer.write(data.get(ARGS_KEY));

        CoreResponse coreResponse;
        if(checkCoreStarted && !coreStarted) {
            throw new LimaErrorException(-1, "Can't call core is not started");
        } else{
            coreResponse = callSync(command, outputStream.toByteArray());
        }



        Object result = null;



        if (coreResponse != null && coreResponse.getErrorCode() >= 0) {
            if (coreResponse.getResult() != null) {
                if(withCoreResponse){
                    result = coreResponse;
                } else {
                    Unpacker unpacker = message.createUnpacker(new ByteArrayInputStream(coreResponse.getResult()));

                    try {
                        result = unpacker.readValue();
                    } catch (MessageTypeException e) {
                        e.printStackTrace();
                        throw new LimaErrorException(0, e.getMessage());
                    }
                }
            }
        } else {
            if (coreResponse != null) {
                errorCode = coreResponse.getErrorCode();
            }
            throw new LimaErrorException(errorCode, "command = " + command + " - " + posixErrorDomain(Math.abs(errorCode)));
        }
        return result;
    }

    /**
     * Call core with given parameters
     *
     * @param command request to be called
     * @param data    request argument
     * @return   Object request result
     * @throws IOException if we can't read request result
     * @throws LimaErrorException request result is an error
     */
    public Object postCommand(final String command, final Map data, final boolean checkCoreStarted, final boolean coreStarted, final boolean withCoreResponse) throws IOException, LimaErrorException {
        int errorCode = -1;

        // We pack the arguments and give them to the core

        final MessagePack message = new MessagePack();

        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        Packer packer = message.createPacker(outputStream);

        packer.write(data);

        CoreResponse coreResponse;
        if(checkCoreStarted && !coreStarted) {
            throw new LimaErrorException(-1, "Can't call core is not started");
        } else{
            coreResponse = callSync(command, outputStream.toByteArray());
        }



        Object result = null;



        if (coreResponse != null && coreResponse.getErrorCode() >= 0) {

            if (coreResponse.getResult() != null) {
                if(withCoreResponse){
                    result = coreResponse;
                } else {
                    Unpacker unpacker = message.createUnpacker(new ByteArrayInputStream(coreResponse.getResult()));

                    try {
                        result = unpacker.readValue();
                    } catch (MessageTypeException e) {
                        e.printStackTrace();
                        throw new LimaErrorException(0, e.getMessage());
                    }
                }
            }
        } else {
            if (coreResponse != null) {
                errorCode = coreResponse.getErrorCode();
            }
            throw new LimaErrorException(errorCode, "command = " + command + " - " + posixErrorDomain(errorCode));
        }
        return result;
    }

    /**
     * Call core with given parameters
     *
     * @param command request to be called
     * @param data    request argument
     * @return   Object request result
     * @throws IOException if we can't read request result
     * @throws LimaErrorException request result is an error
     */
    public Object postCommand(final String command, final Object[] data, final boolean checkCoreStarted, final boolean coreStarted, final boolean withCoreResponse) throws IOException,  LimaErrorException {
        // Result data container
        int errorCode = -1;

        // Getting data for Core's method
        final Map<String, Object> requestData = new HashMap<>();
        setRequestArgs(command, data, requestData);

        //We pack data the parameters and give it to the core's method
        final MessagePack message = new MessagePack();

        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        Packer packer = message.createPacker(outputStream);
        packer.write(requestData.get(ARGS_KEY));

        CoreResponse coreResponse;
        if(checkCoreStarted && !coreStarted) {
            throw new LimaErrorException(-1, "Can't call core is not started");
        } else{
            coreResponse = callSync(command, outputStream.toByteArray());
        }

        Object result = null;
        if (coreResponse != null && coreResponse.getErrorCode() >= 0) {
            if (coreResponse.getResult() != null) {
                if (withCoreResponse) {
                    result = coreResponse;
                } else {
                    final Unpacker unpacker = message.createUnpacker(new ByteArrayInputStream(coreResponse.getResult()));
                    try {
                        result = unpacker.readValue();
                    } catch (MessageTypeException e) {
                        e.printStackTrace();
                        throw new LimaErrorException(0, e.getMessage());
                    }
                }
            }
        } else {
            if (coreResponse != null) {
                errorCode = coreResponse.getErrorCode();
            }

            if(!command.equals(LICommand.LOGIN)) {
                throw new LimaErrorException(errorCode, "command = " + command + " - " + requestData.get(ARGS_KEY).toString() + "-" + posixErrorDomain(errorCode));
            }
            else {
                throw new LimaErrorException(errorCode, "command = " + command + "-" + posixErrorDomain(errorCode));
            }
        }
        return result;
    }


    /**
     * Calls a core method with given parameters
     *
     * @param call - name of the method
     * @param data - parameter data for the request
     * @return - the result of the request
     */
    public native CoreResponse callSync(String call, byte[] data);

}
