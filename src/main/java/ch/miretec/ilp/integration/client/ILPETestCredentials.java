package ch.miretec.ilp.integration.client;

import ch.miretec.ilp.book.etesting.ILPETestingCredentials;

/**
 * Credentials of the integration-server e-testing login: user, password and secure code of
 * ILPETestingCredentials, plus the origin the server answers the login with.
 */
public class ILPETestCredentials extends ILPETestingCredentials
{
  private String origin;

  public ILPETestCredentials(String username, String password, String secureCode)
  {
    setUsername(username);
    setPassword(password);
    setSecureCode(secureCode);
  }

  public String getOrigin()
  {
    return origin;
  }

  public void setOrigin(String origin)
  {
    this.origin = origin;
  }
}
