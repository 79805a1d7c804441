/*
 * Mutable holder for one eTesting session: login name and password, an OAuth LMS token, the
 * selected ILPETestingAuthorization, a secure code and a remote-login flag. No field is checked or
 * defaulted, so the token and authorization item stay null until set.
 */
package ch.miretec.ilp.book.etesting;

import ch.miretec.ilp.oauth2.lms.ILPOAuthLmsToken;

public class ILPETestingCredentials
{
  private String                   username;
  private String                   password;
  private ILPOAuthLmsToken         token;
  private ILPETestingAuthorization authorizationItem;
  private String                   secureCode;
  private boolean                  isRemoteLoggedIn;

  public String getUsername()
  {
    return username;
  }

  public void setUsername(String username)
  {
    this.username = username;
  }

  public String getPassword()
  {
    return password;
  }

  public void setPassword(String password)
  {
    this.password = password;
  }

  public String getTokenWithPrefix()
  {
    // Joins token type and access token with one space, so type Bearer and token abc give "Bearer
    // abc"; calling it before setToken throws NullPointerException.
    return this.token.getTokenType() + " " + this.token.getAccessToken();
  }

  public ILPOAuthLmsToken getToken()
  {
    return token;
  }

  public void setToken(ILPOAuthLmsToken token)
  {
    this.token = token;
  }

  public ILPETestingAuthorization getAuthorizationItem()
  {
    return authorizationItem;
  }

  public void setAuthorizationItem(ILPETestingAuthorization authorizationItem)
  {
    this.authorizationItem = authorizationItem;
  }

  public String getSecureCode()
  {
    return secureCode;
  }

  public void setSecureCode(String secureCode)
  {
    this.secureCode = secureCode;
  }

  public boolean isRemoteLoggedIn()
  {
    return isRemoteLoggedIn;
  }

  public void setRemoteLoggedIn(boolean isRemoteLoggedIn)
  {
    this.isRemoteLoggedIn = isRemoteLoggedIn;
  }

  @Override
  public String toString()
  {
    // Prints only username, secure code and the flag; password, token and authorization item are
    // left out.
    return "ILPETestingCredentials [username=" + username + ", secureCode=" + secureCode + ", isRemoteLoggedIn=" + isRemoteLoggedIn + "]";
  }

}
