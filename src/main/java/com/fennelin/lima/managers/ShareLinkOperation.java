/*
 * A singleton that turns a node into a share URL as an RxJava Observable. The path is read when
 * getShareLink is called. The request runs inside map, so it happens on each subscription, on the
 * subscribing scheduler. The shared busy flag is claimed under the instance lock. A second
 * subscription arriving while one request is in flight fails, with the pending path as the
 * exception message.
 */
package com.fennelin.lima.managers;

import com.fennelin.lima.models.LINode;
import com.valrotor.core.exception.LimaErrorException;

import rx.Observable;
import rx.exceptions.Exceptions;
import rx.functions.Func1;

/**
 * Allows only one share link request at a time; a request made while another
 * one is running fails with a {@link ShareLinkException}.
 */
public class ShareLinkOperation {
    private static volatile ShareLinkOperation instance;

    /**
     * Claimed inside a synchronized block and cleared without the lock once the request finishes.
     * Volatile so the cleared value is seen by other threads.
     */
    private volatile boolean busy = false;
    /**
     * Path of the request in flight, reported to a rejected caller. It is empty when no request is
     * running.
     */
    private String pendingLink = "";

    public class ShareLinkException extends Exception {
        private int attempts = 1;

        public ShareLinkException(String lastSharedNode) {
            super(lastSharedNode);
        }
    }

    public static ShareLinkOperation getInstance() {
        if (instance == null) {
            createInstance();
        }
        return instance;
    }

    /**
     * Synchronized and re-checked so concurrent first calls share one instance. It returns the
     * existing one after that.
     */
    public static synchronized ShareLinkOperation createInstance() {
        if (instance == null) {
            instance = new ShareLinkOperation();
        }
        return instance;
    }

    public Observable<String> getShareLink(LINode node) {
        // Observable.just captures the path now; each subscriber triggers its own createShareUrl
        // call when map runs.
        return Observable.just(node.getPath())
                .map(new Func1<String, String>() {
                    @Override
                    public String call(String nodePath) {
                        String link;
                        boolean wasBusy;
                        // Test-and-set under the object's lock: of two concurrent subscribers,
                        // exactly one reads false and proceeds.
                        synchronized (ShareLinkOperation.this) {
                            wasBusy = busy;
                            busy = true;
                        }
                        if (wasBusy == true) {
                            // Exceptions.propagate wraps the checked ShareLinkException in a
                            // RuntimeException. map then delivers that to the subscriber's
                            // onError.
                            throw Exceptions.propagate(new ShareLinkException(pendingLink));
                        }
                        else {
                            try {
                                busy = true;
                                pendingLink = nodePath;
                                link = DataManager.requireInstance().createShareUrl(nodePath);
                                pendingLink = "";
                                busy = false;
                                return link;
                            }
                            catch (LimaErrorException error) {
                                // Released on a core error so later requests are not locked out.
                                // The error then reaches onError through Exceptions.propagate.
                                busy = false;
                                Observable.error(error);
                                throw Exceptions.propagate(error);
                            }
                        }
                    }
                });
    }
}
