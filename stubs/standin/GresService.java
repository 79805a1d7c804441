// Stand-in for gres, the group and sharing service: users, groups, memberships and transactions kept in the store (gres/state.json).
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import ch.miretec.ilp.book.gres.model.*;

/**
 * POST /gres/client/1/&lt;operation&gt; with the JSON of the generated client; the caller is the subject of the
 * id token in the Authorization header. Membership codes: status 1 joined, 2 requested, 4 left, 5 removed,
 * 6 rejected; role 1 owner, 3 member.
 */
public class GresService implements HttpHandler {

	static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

	static class Group {
		GroupDTO1 group;
		List<CourseDTO1> courses = new ArrayList<>();
		List<MembershipDTO1> members = new ArrayList<>();
	}

	static class State {
		Map<String, UserDTO1> users = new LinkedHashMap<>();
		Map<String, Group> groups = new LinkedHashMap<>();
		List<TransactionsResponseDetail1> transactions = new ArrayList<>();
	}

	private final File file;

	public GresService(StandInServer server) {
		file = new File(server.folder("gres"), "state.json");
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String op = exchange.getRequestURI().getPath().replaceFirst("^/gres/client/1/", "");
		String body = new String(StandInServer.readBody(exchange), StandardCharsets.UTF_8);
		String subject = subject(exchange);
		if (subject == null) {
			StandInServer.sendJson(exchange, 401, Map.of("global_response", result("ERROR", "no valid id token")));
			return;
		}
		State s = file.exists() ? StandInServer.GSON.fromJson(Files.readString(file.toPath()), State.class) : new State();
		Object answer;
		try {
			answer = answer(s, op, body, subject);
		} catch (IllegalArgumentException e) {
			answer = Map.of("global_response", result("ERROR", e.getMessage()));
		}
		if (answer == null) {
			StandInServer.sendJson(exchange, 404, Map.of("global_response", result("ERROR", "unknown operation " + op)));
			return;
		}
		Files.writeString(file.toPath(), StandInServer.GSON.toJson(s));
		StandInServer.sendJson(exchange, 200, answer);
	}

	private Object answer(State s, String op, String body, String subject) {
		switch (op) {
		case "usersUpdate": {
			UserDTO1 user = StandInServer.GSON.fromJson(body, UsersUpdateRequest1.class).getUserDto();
			user.setSubject(subject);
			s.users.put(subject, user);
			s.groups.values().forEach(g -> g.members.stream().filter(m -> subject.equals(m.getUserDto().getSubject())).forEach(m -> m.setUserDto(user)));
			return Map.of("global_response", result("OK", null), "users_response_detail", Map.of("detail_result_response", result("OK", null), "user_dto", user));
		}
		case "groupsCreateNew": {
			GroupsCreateNewRequest1 req = StandInServer.GSON.fromJson(body, GroupsCreateNewRequest1.class);
			Group g = new Group();
			g.group = new GroupDTO1();
			g.group.setGroupId(UUID.randomUUID().toString());
			g.group.setName(req.getName());
			g.group.setGroupInviteCode(UUID.randomUUID().toString().substring(0, 8).toUpperCase());
			g.group.setEncryptionKey(UUID.randomUUID().toString().replace("-", ""));
			g.group.setEncryptionType("DES");
			g.group.setType(1);
			g.group.setDeleted(false);
			g.group.setCreatedAt(now());
			if (req.getRequiredCourses() != null) {
				g.courses.addAll(req.getRequiredCourses());
			}
			s.groups.put(g.group.getGroupId(), g);
			setMembership(s, g, subject, 1, 1);
			return one(g);
		}
		case "groupsInspect":
			return one(byInviteCode(s, StandInServer.GSON.fromJson(body, GroupsInspectRequest1.class).getInviteCode()));
		case "groupsJoin": {
			Group g = byInviteCode(s, StandInServer.GSON.fromJson(body, GroupsJoinRequest1.class).getInviteCode());
			MembershipDTO1 m = membership(g, subject);
			if (m == null || m.getStatus() != 1) {
				setMembership(s, g, subject, 3, 2);
			}
			return one(g);
		}
		case "groupsAcceptMemberships":
		case "groupsRevokeMemberships": {
			JsonObject req = StandInServer.GSON.fromJson(body, JsonObject.class);
			Group g = s.groups.get(req.get("group_id").getAsString());
			MembershipDTO1 own = g == null ? null : membership(g, subject);
			if (own == null || own.getStatus() != 1 || own.getRole() > 2) {
				throw new IllegalArgumentException("not an administrator of the group");
			}
			for (com.google.gson.JsonElement e : req.getAsJsonArray("subjects")) {
				MembershipDTO1 m = membership(g, e.getAsString());
				if (m != null) {
					int status = op.equals("groupsAcceptMemberships") ? 1 : m.getStatus() == 2 ? 6 : e.getAsString().equals(subject) ? 4 : 5;
					setMembership(s, g, e.getAsString(), m.getRole(), status);
				}
			}
			return one(g);
		}
		case "groupsDelete": {
			List<Object> details = new ArrayList<>();
			for (String id : StandInServer.GSON.fromJson(body, GroupsDeleteRequest1.class).getGroupIds()) {
				Group g = s.groups.get(id);
				MembershipDTO1 m = g == null ? null : membership(g, subject);
				if (m != null) {
					// the owner closes the group, any other member leaves it
					if (m.getRole() == 1) {
						g.group.setDeleted(true);
						g.group.setLastUpdate(now());
					} else {
						setMembership(s, g, subject, m.getRole(), 4);
					}
					details.add(detail(g));
				}
			}
			return Map.of("global_response", result("OK", null), "groups_response_details", details);
		}
		case "groupsGetUpdated": {
			String since = StandInServer.GSON.fromJson(body, GroupsGetUpdatedRequest1.class).getLastSynch();
			List<Object> details = new ArrayList<>();
			for (Group g : s.groups.values()) {
				if (membership(g, subject) != null && (since == null || OffsetDateTime.parse(g.group.getLastUpdate()).isAfter(OffsetDateTime.parse(since)))) {
					details.add(detail(g));
				}
			}
			return Map.of("global_response", result("OK", null), "groups_response_details", details);
		}
		case "transactionsCreateNew": {
			List<TransactionsResponseDetail1> created = new ArrayList<>();
			for (TransactionCreateDTO1 dto : StandInServer.GSON.fromJson(body, TransactionsCreateNewRequest1.class).getTransactionCreateDtos()) {
				Group g = s.groups.get(dto.getGroupId());
				if (g == null || Boolean.TRUE.equals(g.group.isDeleted()) || membership(g, subject) == null || membership(g, subject).getStatus() != 1) {
					throw new IllegalArgumentException("not a member of open group " + dto.getGroupId());
				}
				TransactionDTO1 t = new TransactionDTO1();
				t.setTransactionId(dto.getTransactionId() != null ? dto.getTransactionId() : UUID.randomUUID().toString());
				t.setTitle(dto.getTitle());
				t.setText(dto.getText());
				t.setCreatedAt(dto.getCreatedAt() != null ? dto.getCreatedAt() : now());
				t.setCreatorSubject(subject);
				created.add(transaction(g.group.getGroupId(), t, dto.getSharings()));
			}
			created.forEach(t -> addTransaction(s, t));
			return Map.of("global_response", result("OK", null), "transactions_response_details", created);
		}
		case "transactionsGetAfterIndex": {
			Integer after = StandInServer.GSON.fromJson(body, TransactionsGetAfterIndexRequest1.class).getTransactionIndex();
			List<TransactionsResponseDetail1> found = new ArrayList<>();
			for (TransactionsResponseDetail1 t : s.transactions) {
				MembershipDTO1 m = s.groups.containsKey(t.getGroupId()) ? membership(s.groups.get(t.getGroupId()), subject) : null;
				if (t.getTransactionInfos().getTransactionDto().getTransactionIndex() > (after == null ? 0 : after) && m != null && m.getStatus() == 1) {
					found.add(t);
				}
			}
			return Map.of("global_response", result("OK", null), "transactions_response_details", found);
		}
		case "serviceMigrateGroups": {
			List<Object> details = new ArrayList<>();
			for (FullGroupInfoDTO1 info : StandInServer.GSON.fromJson(body, ServiceMigrateGroupsRequest1.class).getFullGroupInfos()) {
				String id = info.getGroupDto().getGroupId();
				if (s.groups.containsKey(id)) {
					details.add(result("ERROR", "group exists: " + id));
					continue;
				}
				Group g = new Group();
				g.group = info.getGroupDto();
				if (info.getRequiredCourses() != null) {
					g.courses.addAll(info.getRequiredCourses());
				}
				s.groups.put(id, g);
				for (MembershipDTO1 m : info.getMemberships() != null ? info.getMemberships() : new ArrayList<MembershipDTO1>()) {
					s.users.putIfAbsent(m.getUserDto().getSubject(), m.getUserDto());
					setMembership(s, g, m.getUserDto().getSubject(), m.getRole(), m.getStatus());
				}
				if (info.getTransactionInfos() != null) {
					info.getTransactionInfos().forEach(t -> addTransaction(s, transaction(id, t.getTransactionDto(), t.getTransactionSharingInfoDto() != null ? t.getTransactionSharingInfoDto().getSharings() : null)));
				}
				JsonObject ok = result("OK", null);
				ok.addProperty("result_attributes", id);
				details.add(ok);
			}
			return Map.of("global_response", result("OK", null), "detail_responses", details);
		}
		default:
			return null;
		}
	}

	private static Group byInviteCode(State s, String code) {
		return s.groups.values().stream().filter(g -> g.group.getGroupInviteCode().equals(code) && !Boolean.TRUE.equals(g.group.isDeleted())).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("no open group with invite code " + code));
	}

	private static MembershipDTO1 membership(Group g, String subject) {
		return g.members.stream().filter(m -> subject.equals(m.getUserDto().getSubject())).findFirst().orElse(null);
	}

	/** Sets (or adds) the membership of subject and marks the group updated. */
	private static void setMembership(State s, Group g, String subject, int role, int status) {
		MembershipDTO1 m = membership(g, subject);
		if (m == null) {
			m = new MembershipDTO1();
			m.setGroupId(g.group.getGroupId());
			m.setUserDto(s.users.computeIfAbsent(subject, k -> {
				UserDTO1 u = new UserDTO1();
				u.setSubject(k);
				return u;
			}));
			m.setCreatedAt(now());
			g.members.add(m);
		}
		m.setRole(role);
		m.setStatus(status);
		m.setLastUpdate(now());
		g.group.setLastUpdate(m.getLastUpdate());
	}

	private static TransactionsResponseDetail1 transaction(String groupId, TransactionDTO1 t, List<SharingDTO1> sharings) {
		TransactionSharingsCompoundDTO1 compound = new TransactionSharingsCompoundDTO1();
		compound.setTransactionDto(t);
		compound.setTransactionSharingInfoDto(new TransactionsSharingInfoDTO1().sharings(sharings != null ? sharings : new ArrayList<>()));
		TransactionsResponseDetail1 detail = new TransactionsResponseDetail1();
		detail.setGroupId(groupId);
		detail.setTransactionInfos(compound);
		return detail;
	}

	/** Appends the transaction with the next index of the store. */
	private static void addTransaction(State s, TransactionsResponseDetail1 t) {
		t.getTransactionInfos().getTransactionDto().setTransactionIndex(s.transactions.size() + 1);
		t.setDetailResultResponse(new DetailResultResponse1());
		t.getDetailResultResponse().setResultState("OK");
		s.transactions.add(t);
	}

	private static Map<String, Object> one(Group g) {
		return Map.of("global_response", result("OK", null), "groups_response_detail", detail(g));
	}

	private static Map<String, Object> detail(Group g) {
		return Map.of("detail_result_response", result("OK", null), "group_dto", g.group, "group_member_info_dto", Map.of("members", g.members),
				"group_course_info_dto", Map.of("required_courses", g.courses));
	}

	static String now() {
		return ISO.format(OffsetDateTime.now(ZoneOffset.UTC));
	}

	/** A JSON object of the given names and values (a null value is left out). */
	static Map<String, Object> map(Object... namesAndValues) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			map.put((String) namesAndValues[i], namesAndValues[i + 1]);
		}
		return map;
	}

	/** A global_response or detail_result_response of the services' envelope (code IA_OK, IA_WARNING or IA_ERROR). */
	static JsonObject result(String state, String message) {
		return StandInServer.result(state, "IA_" + state, message != null ? message : state.toLowerCase());
	}

	/** The subject ("sub") of the id token sent raw (or as Bearer) in Authorization, else the X-Ia-Subject header; null if none. */
	static String subject(HttpExchange exchange) {
		String token = exchange.getRequestHeaders().getFirst("Authorization");
		String[] parts = token == null ? new String[0] : token.replaceFirst("^Bearer ", "").split("\\.");
		if (parts.length >= 2) {
			try {
				JsonObject claims = StandInServer.GSON.fromJson(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8), JsonObject.class);
				if (claims.has("sub") && !claims.get("sub").getAsString().isEmpty()) {
					return claims.get("sub").getAsString();
				}
			} catch (RuntimeException e) {
				// not a JWT: fall through to the header
			}
		}
		String subject = exchange.getRequestHeaders().getFirst("X-Ia-Subject");
		return subject == null || subject.isEmpty() ? null : subject;
	}
}
