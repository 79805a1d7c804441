// Stand-in for aua's user and account service: the accounts of the users who signed in (data, properties, identities, Cognito identity), kept in the store.
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.PlainJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * POST /aua/v1/client/ getUsers, setUsers, setProperties, getPropertiesForUser, getIdentitiesForUser,
 * refreshIdentitiesForUser, linkIDs, startCloudMigration; GET /aua/v1/client/getAwsCognitoIdentityToken and
 * /aua/v1/ping; Cognito's GetCredentialsForIdentity for the tokens it issues ({@link #cognito}). The subject is the
 * request's, else the id token's. Store: aua/users/&lt;subject&gt;.json, each the user as the client's UserDTO (with
 * the identity of the stand-in sign-in, {@link #IDENTITY_PROVIDER}).
 */
public class AuaService implements HttpHandler {

	/** The identity provider of the stand-in sign-in, as the sample environment names it. */
	public static final String IDENTITY_PROVIDER = "IDP_LOCAL";

	static final String UNKNOWN = "AUA_ERROR_USER_NOT_FOUND";

	private final StandInServer server;

	public AuaService(StandInServer server) {
		this.server = server;
	}

	/** @return the account of the subject, made on its first sign-in with its identity at the stand-in sign-in */
	static synchronized JsonObject account(StandInServer server, String subject) throws IOException {
		File file = file(server, subject);
		if (file.isFile()) {
			return StandInServer.GSON.fromJson(Files.readString(file.toPath()), JsonObject.class);
		}
		JsonObject user = new JsonObject(), identity = new JsonObject();
		user.addProperty("subject", subject);
		user.addProperty("email", subject.contains("@") ? subject : subject + "@standin.local");
		user.addProperty("locale", "de");
		user.addProperty("created_at", OffsetDateTime.now(ZoneOffset.UTC).toString());
		identity.addProperty("email", user.get("email").getAsString());
		identity.addProperty("external_id", subject);
		identity.addProperty("identity_provider_identifier", IDENTITY_PROVIDER);
		JsonArray identities = new JsonArray();
		identities.add(identity);
		user.add("identities", identities);
		user.add("properties", new JsonArray());
		save(server, user);
		return user;
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String operation = exchange.getRequestURI().getPath().replaceFirst("^/aua/v1/", "");
		if (operation.equals("ping")) {
			StandInServer.send(exchange, 200, "text/plain", new byte[0]);
			return;
		}
		operation = operation.replaceFirst("^client/", "");
		JsonElement request = StandInServer.readJson(exchange);
		JsonObject body = request.isJsonObject() ? request.getAsJsonObject() : new JsonObject();
		String caller = SignInService.subject(exchange);
		String subject = AtmaService.string(body, "subject").isEmpty() ? caller : AtmaService.string(body, "subject");
		JsonObject user = existing(subject);
		JsonObject answer = new JsonObject(), detail = new JsonObject();
		detail.add("detail_result_response", user != null ? StandInServer.result("OK", "IA_OK", "ok") : StandInServer.result("ERROR", UNKNOWN, "no user " + subject));
		JsonArray details = new JsonArray();
		details.add(detail);
		switch (operation) {
		case "getUsers":
		case "setUsers":
			details = new JsonArray();
			for (JsonElement item : request.isJsonArray() ? request.getAsJsonArray() : new JsonArray()) {
				JsonObject dto = item.getAsJsonObject();
				String itemSubject = AtmaService.string(dto, "subject").isEmpty() ? caller : AtmaService.string(dto, "subject");
				JsonObject itemUser = existing(itemSubject);
				if (itemUser != null && operation.equals("setUsers")) {
					for (String key : new String[] { "email", "given_name", "family_name", "gender", "picture", "locale" }) {
						if (dto.has(key) && !dto.get(key).isJsonNull()) {
							itemUser.add(key, dto.get(key));
						}
					}
					save(server, itemUser);
				}
				JsonObject itemDetail = new JsonObject();
				itemDetail.add("detail_result_response", itemUser != null ? StandInServer.result("OK", "IA_OK", "ok")
						: StandInServer.result("ERROR", UNKNOWN, "no user " + itemSubject));
				itemDetail.add("user", itemUser);
				details.add(itemDetail);
			}
			answer.add(operation.equals("getUsers") ? "user_get_detail_response" : "user_set_detail_response", details);
			break;
		case "setProperties":
			if (user != null) {
				JsonArray properties = user.getAsJsonArray("properties");
				for (JsonObject property : AtmaService.dtos(body, "properties")) {
					properties.asList().removeIf(p -> AtmaService.string(p.getAsJsonObject(), "key").equals(AtmaService.string(property, "key")));
					properties.add(property);
				}
				save(server, user);
			}
			detail.addProperty("subject", subject);
			answer.add("user_set_property_detail_response", details);
			break;
		case "getPropertiesForUser":
		case "getIdentitiesForUser":
			String listKey = operation.equals("getPropertiesForUser") ? "properties" : "identities";
			detail.addProperty("subject", subject);
			detail.add(listKey, user == null ? new JsonArray() : user.get(listKey));
			answer.add(operation.equals("getPropertiesForUser") ? "user_get_property_detail_response" : "user_get_identity_detail_response", detail);
			break;
		case "refreshIdentitiesForUser":
			detail.add("user", user);
			answer.add("user_get_detail_response", detail);
			break;
		case "getAwsCognitoIdentityToken":
			if (user != null) {
				String identityId = "eu-west-1:" + UUID.nameUUIDFromBytes(("cognito:" + subject).getBytes(StandardCharsets.UTF_8));
				user.addProperty("aws_cognito_id", identityId);
				save(server, user);
				long now = System.currentTimeMillis();
				detail.addProperty("aws_cognito_id", identityId);
				detail.addProperty("aws_cognito_token", new PlainJWT(new JWTClaimsSet.Builder().issuer(server.baseUrl() + "/aua").subject(identityId)
						.claim("user", subject).issueTime(new Date(now)).expirationTime(new Date(now + SignInService.TOKEN_SECONDS * 1000)).build()).serialize());
			}
			answer.add("aws_cognito_token_response", detail);
			break;
		case "linkIDs":
			details = new JsonArray();
			details.add(link(body));
			answer.add("user_link_detail_response", details);
			break;
		case "startCloudMigration":
			// cloud data moves between Cognito identities only after accounts were linked, which leaves nothing to move here
			if (user != null) {
				detail.add("detail_result_response", StandInServer.result("WARNING", "AUA_WARNING_CLOUD_NOTHING_TO_MIGRATE", "nothing to migrate"));
			}
			break;
		default:
			answer.add("global_response", StandInServer.result("ERROR", "SHARED_ERROR_SYSTEM_ERROR", "unknown operation " + operation));
			StandInServer.sendJson(exchange, 404, answer);
			return;
		}
		answer.add("global_response", StandInServer.global(details));
		StandInServer.sendJson(exchange, 200, answer);
	}

	/**
	 * Cognito's GetCredentialsForIdentity (POST with X-Amz-Target, over TLS): for a login token that
	 * getAwsCognitoIdentityToken issued to the identity and that has not expired, temporary credentials of the identity
	 * (S3's stand-in checks no signature); else NotAuthorizedException.
	 */
	void cognito(HttpExchange exchange) throws IOException {
		JsonElement request = StandInServer.readJson(exchange);
		String target = String.valueOf(exchange.getRequestHeaders().getFirst("X-Amz-Target"));
		String identityId = request.isJsonObject() ? AtmaService.string(request.getAsJsonObject(), "IdentityId") : "";
		// Only the token values of Logins are used; their provider-name keys are never read.
		// Cognito checks each key against the providers of the identity pool. The request's
		// CustomRoleArn is ignored here as well, although Cognito uses it to choose the role.
		JsonObject logins = request.isJsonObject() && request.getAsJsonObject().has("Logins") ? request.getAsJsonObject().getAsJsonObject("Logins") : new JsonObject();
		JsonObject answer = new JsonObject(), credentials = new JsonObject();
		if (!target.equals("AWSCognitoIdentityService.GetCredentialsForIdentity")) {
			answer.addProperty("__type", "UnknownOperationException");
		} else if (identityId.isEmpty() || logins.entrySet().stream().noneMatch(l -> identityId.equals(SignInService.subjectOfToken(l.getValue().getAsString())))) {
			answer.addProperty("__type", "NotAuthorizedException");
			answer.addProperty("message", "Invalid login token.");
		} else {
			// The access key id is derived from the identity id alone, so every call for one
			// identity gets the same one. Cognito instead issues new temporary credentials, with a
			// new key id, on each call.
			credentials.addProperty("AccessKeyId", "ASIA" + UUID.nameUUIDFromBytes(identityId.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "").substring(0, 16).toUpperCase());
			credentials.addProperty("SecretKey", UUID.randomUUID().toString());
			credentials.addProperty("SessionToken", UUID.randomUUID().toString());
			credentials.addProperty("Expiration", System.currentTimeMillis() / 1000 + SignInService.TOKEN_SECONDS);
			answer.addProperty("IdentityId", identityId);
			answer.add("Credentials", credentials);
		}
		if (answer.has("__type")) {
			exchange.getResponseHeaders().set("x-amzn-ErrorType", answer.get("__type").getAsString());
		}
		StandInServer.send(exchange, answer.has("__type") ? 400 : 200, "application/x-amz-json-1.1", answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Links the account of from_token into that of to_token: its identities move over and it is removed. Two
	 * accounts with an identity of the same provider cannot be linked.
	 */
	private JsonObject link(JsonObject body) throws IOException {
		String from = SignInService.subjectOfToken(AtmaService.string(body, "from_token")), to = SignInService.subjectOfToken(AtmaService.string(body, "to_token"));
		JsonObject fromUser = existing(from), toUser = existing(to), detail = new JsonObject();
		detail.addProperty("subject", to);
		if (fromUser == null || toUser == null) {
			detail.add("detail_result_response", StandInServer.result("ERROR", AtmaService.INVALID, "token invalid or expired, or user unknown"));
			return detail;
		}
		JsonArray identities = toUser.getAsJsonArray("identities");
		for (JsonElement identity : fromUser.getAsJsonArray("identities")) {
			String provider = AtmaService.string(identity.getAsJsonObject(), "identity_provider_identifier");
			if (from.equals(to) || identities.asList().stream().anyMatch(i -> provider.equals(AtmaService.string(i.getAsJsonObject(), "identity_provider_identifier")))) {
				detail.add("detail_result_response", StandInServer.result("ERROR", "AUA_ERROR_SAME_PROVIDER", "both accounts have an identity of " + provider));
				return detail;
			}
		}
		identities.addAll(fromUser.getAsJsonArray("identities"));
		save(server, toUser);
		file(server, from).delete();
		detail.add("detail_result_response", StandInServer.result("OK", "IA_OK", "linked"));
		return detail;
	}

	private JsonObject existing(String subject) throws IOException {
		return subject != null && subject.matches("[A-Za-z0-9@._-]+") && file(server, subject).isFile() ? account(server, subject) : null;
	}

	private static File file(StandInServer server, String subject) {
		return new File(server.folder("aua"), "users/" + subject + ".json");
	}

	private static void save(StandInServer server, JsonObject user) throws IOException {
		File file = file(server, user.get("subject").getAsString());
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), user.toString());
	}
}
