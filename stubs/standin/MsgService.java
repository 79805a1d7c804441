// Stand-in for msg, the messaging service: destinations, their members and messages kept in the store (msg/state.json, first the sample's).
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import ch.miretec.ilp.book.msg.JSON;
import ch.miretec.ilp.book.msg.model.*;

/**
 * POST /msg/v1/client/1/&lt;operation&gt; with the JSON of the generated client. A destination's owner and its
 * allowed members (joined to a PUBLIC destination, others wait as PENDING) may send (WRITE) and read (READ);
 * a reader gets each live message until it acks it (on a QUEUE until anyone acks it), at most max_attempts
 * times; a selector is a conjunction of {@code key = 'value'} on the message properties.
 */
public class MsgService implements HttpHandler {

	private static final Gson GSON = JSON.createGson();
	private static final Pattern CLAUSE = Pattern.compile("\\s*([\\w.-]+)\\s*=\\s*'([^']*)'\\s*");

	static class Dest {
		String uid, owner, domain, alias, name, title, joinPolicy, destType;
		Integer receiveInterval, sendInterval;
		List<DestinationMembersDetailDTO1Members> members = new ArrayList<>();
	}

	static class Msg {
		String destinationUid;
		long createdAt;
		Integer ttl, maxAttempts;
		MessageReadDetailDTO1Messages message;
		List<String> ackedBy = new ArrayList<>();
		Map<String, Integer> reads = new HashMap<>();
	}

	static class State {
		Map<String, Dest> destinations = new LinkedHashMap<>();
		List<Msg> messages = new ArrayList<>();
	}

	private final File file;

	public MsgService(StandInServer server) throws IOException {
		file = new File(server.folder("msg"), "state.json");
		// the sample's destinations (the teacher's board and hand-in queue), copied in on first start
		File sample = new File(AtmaService.SAMPLE, "msg/state.json");
		if (!file.exists() && sample.exists()) {
			Files.copy(sample.toPath(), file.toPath());
		}
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String op = exchange.getRequestURI().getPath().replaceFirst("^/msg/v1/client/1/", "");
		String body = new String(StandInServer.readBody(exchange), StandardCharsets.UTF_8);
		String caller = GresService.subject(exchange);
		if (caller == null) {
			StandInServer.sendJson(exchange, 401, Map.of("global_response", GresService.result("ERROR", "no valid id token")));
			return;
		}
		State s = file.exists() ? GSON.fromJson(Files.readString(file.toPath()), State.class) : new State();
		List<Map<String, Object>> details = new ArrayList<>();
		String listName;
		switch (op) {
		case "createDestination":
			listName = "destination_create_details";
			for (DestinationCreateDTO1 dto : GSON.fromJson(body, DestinationCreateRequest1.class).getDestinationCreateDtos()) {
				String alias = dto.getAlias() != null ? dto.getAlias() : UUID.randomUUID().toString().substring(0, 8);
				if (find(s, d -> Objects.equals(d.domain, dto.getDomain()) && alias.equals(d.alias)) != null) {
					details.add(detail("ERROR", "destination exists: " + dto.getDomain() + "/" + alias, "destination_create_detail_dto", GresService.map("dto_id", dto.getDtoId())));
					continue;
				}
				Dest d = new Dest();
				d.uid = UUID.randomUUID().toString();
				d.owner = caller;
				d.domain = dto.getDomain();
				d.alias = alias;
				d.name = dto.getName();
				d.title = dto.getTitle();
				d.joinPolicy = dto.getJoinPolicy() != null ? dto.getJoinPolicy().getValue() : "PRIVATE";
				d.destType = dto.getDestType() != null ? dto.getDestType().getValue() : "TOPIC";
				d.receiveInterval = dto.getReceiveInterval();
				d.sendInterval = dto.getSendInterval();
				s.destinations.put(d.uid, d);
				details.add(detail("OK", null, "destination_create_detail_dto", GresService.map("dto_id", dto.getDtoId(), "destination_uid", d.uid, "domain", d.domain, "alias", d.alias)));
			}
			break;
		case "joinDestination":
			listName = "destination_join_details";
			for (DestinationJoinDTO1 dto : GSON.fromJson(body, DestinationJoinRequest1.class).getDestinationJoinDtos()) {
				Dest d = s.destinations.get(dto.getDestinationUid());
				String member = dto.getMemberIdentity() != null ? dto.getMemberIdentity().getIaSubject() : caller;
				DestinationMembersDetailDTO1Members m = d == null ? null : member(d, member);
				if (d == null || m != null && m.getState() == DestinationMembersDetailDTO1Members.StateEnum.BANNED) {
					details.add(detail("ERROR", d == null ? "unknown destination" : "banned", null, null));
					continue;
				}
				if (m == null) {
					m = new DestinationMembersDetailDTO1Members();
					m.setIaSubject(member);
					m.setState("PUBLIC".equals(d.joinPolicy) ? DestinationMembersDetailDTO1Members.StateEnum.ALLOWED : DestinationMembersDetailDTO1Members.StateEnum.PENDING);
					d.members.add(m);
				}
				m.setPermissions(DestinationMembersDetailDTO1Members.PermissionsEnum.valueOf(dto.getPermissions() != null ? dto.getPermissions().name() : "READ"));
				details.add(detail("OK", null, null, null));
			}
			break;
		case "discoverDestination":
			listName = "destination_discover_details";
			for (DestinationDiscoverDTO1 dto : GSON.fromJson(body, DestinationDiscoverRequest1.class).getDestinationDiscoverDtos()) {
				Dest d = dto.getDomainAndAlias() != null ? find(s, x -> Objects.equals(x.domain, dto.getDomainAndAlias().getDestinationDomain()) && Objects.equals(x.alias, dto.getDomainAndAlias().getDestinationAlias()))
						: dto.getOwnerAndName() != null ? find(s, x -> Objects.equals(x.owner, dto.getOwnerAndName().getOwnerIdentity().getIaSubject()) && Objects.equals(x.name, dto.getOwnerAndName().getDestinationName()))
						: dto.getUid() != null ? s.destinations.get(dto.getUid().getDestinationUid()) : null;
				Map<String, Object> found = d == null ? GresService.map("dto_id", dto.getDtoId(), "discovered", false)
						: GresService.map("dto_id", dto.getDtoId(), "discovered", true, "uid", d.uid, "owner_ia_subject", d.owner, "join_policy", d.joinPolicy, "dest_type", d.destType,
								"dest_name", d.name, "title", d.title, "domain", d.domain, "alias", d.alias, "receive_interval", d.receiveInterval, "send_interval", d.sendInterval);
				details.add(detail(d != null ? "OK" : "WARNING", d != null ? null : "no such destination", "destination_discover_detail_dto", found));
			}
			break;
		case "getDestinationMembers":
			listName = "destination_members_details";
			for (DestinationMembersDTO1 dto : GSON.fromJson(body, DestinationMembersRequest1.class).getDestinationMembersDtos()) {
				Dest d = s.destinations.get(dto.getDestinationUid());
				boolean owner = d != null && d.owner.equals(caller);
				details.add(detail(owner ? "OK" : "ERROR", owner ? null : "not the owner", "destination_members_detail_dto",
						GresService.map("dto_id", dto.getDtoId(), "members", owner ? d.members : List.of())));
			}
			break;
		case "sendMessage":
			listName = "message_create_details";
			for (MessageCreateDTO1 dto : GSON.fromJson(body, MessageCreateRequest1.class).getMessageCreateDtos()) {
				String sender = dto.getSenderIdentity() != null ? dto.getSenderIdentity().getIaSubject() : caller;
				Dest d = s.destinations.get(dto.getDestinationUid());
				if (!allowed(d, sender, "WRITE")) {
					details.add(detail("ERROR", "may not send to " + dto.getDestinationUid(), null, null));
					continue;
				}
				Msg m = new Msg();
				m.destinationUid = d.uid;
				m.createdAt = System.currentTimeMillis();
				m.ttl = dto.getTtl();
				m.maxAttempts = dto.getMaxAttempts();
				m.message = new MessageReadDetailDTO1Messages();
				m.message.setUid(UUID.randomUUID().toString());
				m.message.setSender(sender);
				m.message.setPayloadType(dto.getPayloadType());
				m.message.setVersion(dto.getVersion());
				m.message.setProperties(dto.getProperties());
				m.message.setPayload(dto.getPayload());
				s.messages.add(m);
				details.add(detail("OK", null, "message_create_detail_dto", GresService.map("dto_id", dto.getDtoId())));
			}
			break;
		case "getMessages":
			listName = "message_read_details";
			for (MessageReadDTO1 dto : GSON.fromJson(body, MessageReadRequest1.class).getMessageReadDtos()) {
				String reader = dto.getReceiverIdentity() != null ? dto.getReceiverIdentity().getIaSubject() : caller;
				Dest d = s.destinations.get(dto.getDestinationUid());
				List<MessageReadDetailDTO1Messages> read = new ArrayList<>();
				boolean allowed = allowed(d, reader, "READ");
				for (Msg m : allowed ? s.messages : new ArrayList<Msg>()) {
					boolean live = m.ttl == null || m.ttl <= 0 || m.createdAt + m.ttl * 1000L > System.currentTimeMillis();
					boolean open = "QUEUE".equals(d.destType) ? m.ackedBy.isEmpty() : !m.ackedBy.contains(reader);
					int reads = m.reads.getOrDefault(reader, 0);
					if (m.destinationUid.equals(d.uid) && live && open && (m.maxAttempts == null || m.maxAttempts <= 0 || reads < m.maxAttempts)
							&& matches(dto.getSelector(), m.message.getProperties())) {
						m.reads.put(reader, reads + 1);
						read.add(m.message);
					}
				}
				details.add(detail(allowed ? "OK" : "ERROR", allowed ? null : "may not read " + dto.getDestinationUid(), "message_read_detail_dto",
						GresService.map("dto_id", dto.getDtoId(), "messages", read)));
			}
			break;
		case "ackMessage":
			listName = "message_ack_details";
			for (MessageAckDTO1 dto : GSON.fromJson(body, MessageAckRequest1.class).getMessageAckDtos()) {
				String reader = dto.getReceiverIdentity() != null ? dto.getReceiverIdentity().getIaSubject() : caller;
				Msg m = s.messages.stream().filter(x -> x.message.getUid().equals(dto.getMessageUid())).findFirst().orElse(null);
				if (m != null && !m.ackedBy.contains(reader)) {
					m.ackedBy.add(reader);
				}
				details.add(detail(m != null ? "OK" : "ERROR", m != null ? null : "unknown message", "message_ack_detail_dto", GresService.map("dto_id", dto.getDtoId())));
			}
			break;
		default:
			StandInServer.sendJson(exchange, 404, Map.of("global_response", GresService.result("ERROR", "unknown operation " + op)));
			return;
		}
		Files.writeString(file.toPath(), GSON.toJson(s));
		StandInServer.send(exchange, 200, "application/json", GSON.toJson(Map.of("global_response", StandInServer.global(GSON.toJsonTree(details).getAsJsonArray()),
				listName, details)).getBytes(StandardCharsets.UTF_8));
	}

	private static Dest find(State s, Function<Dest, Boolean> test) {
		return s.destinations.values().stream().filter(test::apply).findFirst().orElse(null);
	}

	private static DestinationMembersDetailDTO1Members member(Dest d, String subject) {
		return d.members.stream().filter(m -> m.getIaSubject().equals(subject)).findFirst().orElse(null);
	}

	/** The owner may do all; a member only when ALLOWED with a permission that holds right (READ or WRITE). */
	private static boolean allowed(Dest d, String subject, String right) {
		if (d == null || d.owner.equals(subject)) {
			return d != null;
		}
		DestinationMembersDetailDTO1Members m = member(d, subject);
		return m != null && m.getState() == DestinationMembersDetailDTO1Members.StateEnum.ALLOWED && m.getPermissions() != null && m.getPermissions().name().contains(right);
	}

	private static boolean matches(String selector, Object properties) {
		if (selector == null || selector.isBlank()) {
			return true;
		}
		Map<?, ?> values = properties instanceof Map ? (Map<?, ?>) properties : Map.of();
		for (String clause : selector.split("(?i)\\s+AND\\s+")) {
			Matcher m = CLAUSE.matcher(clause);
			if (!m.matches() || !m.group(2).equals(String.valueOf(values.get(m.group(1))))) {
				return false;
			}
		}
		return true;
	}

	private static Map<String, Object> detail(String state, String message, String dtoName, Object dto) {
		Map<String, Object> detail = new LinkedHashMap<>();
		detail.put("detail_result_response", GresService.result(state, message));
		if (dtoName != null) {
			detail.put(dtoName, dto);
		}
		return detail;
	}
}
