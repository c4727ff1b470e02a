package co.prisalor.app.apollo;

import co.prisalor.app.ConnectionService;
import co.prisalor.app.PostAuthInitializedService;
import co.prisalor.app.utils.StreamClientUtils;
import co.prisalor.app.zeus.ZeusService;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.PhoneNumber;
import co.dornevex.apollo.ApolloClient;
import co.dornevex.apollo.RegistrationStatus;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

/**
 * Apollo service that queries Apollo for the registration status of phone numbers.
 */
public class ApolloService implements PostAuthInitializedService {
    private static final String LOG_TAG = ApolloService.class.getSimpleName();
    private final ZeusService zeusService;
    private final ConnectionService connectionService;
    private ApolloClient apolloClient;

    public ApolloService(ZeusService zeusService, ConnectionService connectionService) {

        this.zeusService = zeusService;
        this.connectionService = connectionService;
    }

    @Override
    public void start() {
        // The client is created only in start, so registerNumber must not send before start has
        // run.
        apolloClient = new ApolloClient(connectionService.getStreamClient());
    }

    /**
     * The request waits until the stream is authorized; until then the returned future stays
     * pending.
     */
    public ListenableFuture<RegistrationStatus> registerNumber(final PhoneNumber phoneNumber) {

        final SettableFuture<RegistrationStatus> future = SettableFuture.create();
        final StreamClientUtils streamClientUtils = StreamClientUtils.getInstance();
        streamClientUtils.runOnceWhenAuthorized(() -> sendRegistration(phoneNumber, future));
        return future;
    }

    /**
     * The future is completed on either path; a failure is logged as unregistered but is passed on
     * as an exception, not as a status.
     */
    final void sendRegistration(final PhoneNumber phoneNumber, final SettableFuture future) {
        final String userId = zeusService.getProfile().getGuid();
        final String userGuid = zeusService.getProfile().getGuid();
        ListenableFuture<RegistrationStatus> registrationFuture = apolloClient
                .requestRegistrationStatus(userGuid, userId, phoneNumber);
        Futures.addCallback(registrationFuture, new FutureCallback<RegistrationStatus>() {
            @Override
            public void onSuccess(final RegistrationStatus status) {
                WiccaLogger.debug(LOG_TAG, "Registration status: {} is {}", phoneNumber, status);
                future.set(status);
            }

            @Override
            public void onFailure(final Throwable thrown) {
                WiccaLogger.debug(LOG_TAG, "Registration status: {} is Unregistered", phoneNumber);
                future.setException(thrown);
            }
        });
    }
}
