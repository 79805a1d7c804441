package ch.miretec.ilp.integration.client;

import ch.miretec.ilp.book.dto.ILPETestDescription;

import java.util.List;

/**
 * Contract for the remote e-test server. Every call except the availability check carries the
 * credentials. The two exception types separate rejected credentials from failed communication, so
 * callers can ask for a new login only on ILPAuthenticationException. The description given to
 * transmitETestResult is meant to be one returned by retrieveETests.
 */
public interface ILPETestingCommunicationService {

    /**
     * Checks whether the server is reachable.
     *
     * @return <tt>true</tt> if communication service is available.
     * @throws ILPServerCommunicationException if the communication fails for some other reason
     * than the unavailability of the service.
     *
     */
    boolean isServiceAvailable() throws ILPServerCommunicationException;

    /**
     * Service verifies credentials on remote server and returns a token for the user.
     *
     * @param credentials
     * @return a <code>token</code> to identify the credentials for this session or <code>null</code>.
     * @throws ILPAuthenticationException if the credentials are not valid.
     * @throws ILPServerCommunicationException if the communication with remote service fails.
     *
     */
    String login(ILPETestCredentials credentials)
            throws ILPAuthenticationException, ILPServerCommunicationException;

    /**
     * Service retrieves the etest definitions available to user.
     *
     * @param credentials
     * @return a list of {@link ILPETestDescription}s.
     * @throws ILPAuthenticationException if the etest server rejects the credential with an
     * authentication error.
     * @throws ILPServerCommunicationException if the communication with remote service fails.
     */
    List<ILPETestDescription> retrieveETests(ILPETestCredentials credentials)
            throws ILPAuthenticationException, ILPServerCommunicationException;

    /**
     * Service method for sending the result of an etest.
     *
     * @param credentials for authentication.
     * @param testDescription identifies the test and corresponds to the descriptions returned in
     *       {@link ILPETestingCommunicationService#retrieveETests(ch.miretec.ilp.integration.client.ILPETestCredentials)}.
     * @param result the result of the etest.
     * @param data the data of the etest.
     * @param extra additional info.
     * @throws ILPAuthenticationException if the etest server rejects the credential with an
     * authentication error.
     * @throws ILPServerCommunicationException if the communication with remote service fails.
     *
     */
    void transmitETestResult(ILPETestCredentials credentials, ILPETestDescription testDescription, String result,
            String data, String extra) throws ILPAuthenticationException, ILPServerCommunicationException;

}
