/*
 * Declares the contract shared by phone-number verification services. It covers sending a code by
 * message or by call, checking a code, completing verification with a String result, and querying
 * per-number verified and rate-limited state. Asynchronous operations return ListenableFuture, so
 * callers attach callbacks instead of blocking.
 */
package co.prisalor.app.services;

import android.content.Context;

import co.prisalor.app.zeus.ZeusService;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.zeus.ZeusProteusClient;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * This is the base class for the various verification service implementations.
 */
abstract class AbstractVerificationService {

    /**
     * Set once from the ZeusService passed to the constructor. It is protected so subclasses can
     * issue their requests through it.
     */
    protected ZeusProteusClient zeusProteusClient;

    public AbstractVerificationService(ZeusService zeusService) {
        this.zeusProteusClient = zeusService.getZeusProteusClient();
    }

    abstract public ListenableFuture<Void> sendVerificationCode(Context context,
                                                                PhoneNumber phoneNumber);

    abstract public ListenableFuture<Void> verifyCode(PhoneNumber phoneNumber, String code);

    abstract public ListenableFuture<Void> sendVerificationCall(String username, PhoneNumber phoneNumber);

    abstract public ListenableFuture<String> completeVerification(String username, String password,
                                                                 String code, PhoneNumber phoneNumber);

    abstract public boolean isVerified(PhoneNumber phoneNumber);

    public abstract boolean isRateLimited(PhoneNumber phoneNumber);
}
