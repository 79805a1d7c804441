package ch.miretec.ilp.oauth2.lms;

/**
 * Client-credentials token issued by the LMS OAuth2 endpoint (ILPOAuth2LmsClient.generateToken).
 * Sent as "Authorization: &lt;tokenType&gt; &lt;accessToken&gt;".
 */
public class ILPOAuthLmsToken {

	private String tokenType;
	private Integer expiresIn;
	private String accessToken;

	public String getTokenType() {
		return tokenType;
	}

	public void setTokenType(String tokenType) {
		this.tokenType = tokenType;
	}

	public Integer getExpiresIn() {
		return expiresIn;
	}

	public void setExpiresIn(Integer expiresIn) {
		this.expiresIn = expiresIn;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	@Override
	public String toString() {
		// The access token is left out so it never reaches the log.
		return "ILPOAuthLmsToken [tokenType=" + tokenType + ", expiresIn=" + expiresIn + "]";
	}
}
