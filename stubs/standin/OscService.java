// Stand-in for osc, the order system: licence orders for the catalogue's free (or excerpt) products and for coupons it holds, synced per user, kept in the store; any other product or coupon is refused.
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * POST /osc/v1/client/1/ orderCreateForProduct, orderSyncForUser, couponActivate; /osc/v1/system/1/orderSystemRegister.
 * The catalogue is the configs atma holds (a product is free when its element there has availableForFree="true", an
 * excerpt when hasExcerpt or excerpt is "true"). Store: osc/orders/&lt;subject&gt;.json (order system identifier to its
 * licence orders), osc/coupons/&lt;code&gt; (the product reference a coupon orders, used once; the sample holds none),
 * osc/registrations/&lt;subject&gt;.json (the order systems the user registered with).
 */
public class OscService implements HttpHandler {

	static final String NOT_ORDERABLE = "OSC_ERROR_PRODUCT_NOT_FREE", UNKNOWN_COUPON = "OSC_ERROR_COUPON_NOT_FOUND";

	private final StandInServer server;
	private final File folder;

	public OscService(StandInServer server) {
		this.server = server;
		folder = server.folder("osc");
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String operation = exchange.getRequestURI().getPath().replaceFirst("^/osc/v1/(client|system)/1/", "");
		JsonElement request = StandInServer.readJson(exchange);
		JsonObject body = request.isJsonObject() ? request.getAsJsonObject() : new JsonObject();
		String caller = SignInService.subject(exchange);
		JsonObject answer = new JsonObject();
		JsonArray details = new JsonArray();
		switch (operation) {
		case "orderCreateForProduct":
			for (JsonObject dto : AtmaService.dtos(body, "order_create_for_product_dtos")) {
				String reference = AtmaService.string(dto, "product_reference"), policy = policyOf(reference);
				details.add(order(dto, "order_create_for_product_dto", subject(dto, caller), dto.getAsJsonObject("order_system_dto"), reference, policy,
						NOT_ORDERABLE, "product " + reference + " is neither free nor an excerpt"));
			}
			answer.add("order_create_for_product_details", details);
			break;
		case "couponActivate":
			for (JsonObject dto : AtmaService.dtos(body, "coupon_activate_dtos")) {
				JsonObject coupon = dto.has("coupon_dto") ? dto.getAsJsonObject("coupon_dto") : new JsonObject();
				String code = AtmaService.string(coupon, "coupon_code");
				File couponFile = new File(folder, "coupons/" + code);
				String reference = code.matches("[A-Za-z0-9_-]+") && couponFile.isFile() ? Files.readString(couponFile.toPath()).trim() : null;
				details.add(order(dto, "coupon_activate_dto", subject(coupon, caller), dto.getAsJsonObject("order_system_dto"), reference,
						reference == null ? null : "LICENSE_POLICY_UNRESTRICTED", UNKNOWN_COUPON, "no coupon " + code));
				if (reference != null) {
					couponFile.delete();
				}
			}
			answer.add("coupon_activate_details", details);
			break;
		case "orderSyncForUser":
			for (JsonObject dto : AtmaService.dtos(body, "order_sync_for_user_dtos")) {
				String subject = subject(dto, caller);
				JsonObject orders = orders(subject);
				String orderSystem = orderSystemOf(dto.getAsJsonObject("order_system_dto"));
				JsonObject detail = new JsonObject();
				detail.add("detail_result_response", subject == null ? StandInServer.result("ERROR", AtmaService.INVALID, "no subject")
						: StandInServer.result("OK", "IA_OK", "synced"));
				detail.add("order_sync_for_user_dto", dto);
				detail.add("license_order_detail_dtos", orders.has(orderSystem) ? orders.get(orderSystem) : new JsonArray());
				details.add(detail);
			}
			answer.add("order_sync_for_user_details", details);
			break;
		case "orderSystemRegister":
			JsonObject first = null;
			for (JsonObject dto : AtmaService.dtos(body, "order_system_register_dtos")) {
				String subject = subject(dto, caller);
				File file = new File(folder, "registrations/" + subject + ".json");
				JsonArray systems = file.isFile() ? StandInServer.GSON.fromJson(Files.readString(file.toPath()), JsonArray.class) : new JsonArray();
				JsonElement system = dto.get("order_system_identifier");
				if (subject != null && system != null && !systems.contains(system)) {
					systems.add(system);
					write(file, systems);
				}
				if (first == null) {
					first = new JsonObject();
					first.add("detail_result_response", subject == null ? StandInServer.result("ERROR", AtmaService.INVALID, "no subject")
							: StandInServer.result("OK", "IA_OK", "registered"));
					first.add("order_system_register_dto", dto);
					details.add(first);
				}
			}
			answer.add("order_system_register_detail", first);
			break;
		default:
			answer.add("global_response", StandInServer.result("ERROR", "SHARED_ERROR_SYSTEM_ERROR", "unknown operation " + operation));
			StandInServer.sendJson(exchange, 404, answer);
			return;
		}
		answer.add("global_response", StandInServer.global(details));
		StandInServer.sendJson(exchange, 200, answer);
	}

	/** Places a licence order of the product for the subject with the order system, or refuses when there is no policy for it. */
	private JsonObject order(JsonObject dto, String dtoKey, String subject, JsonObject orderSystemDto, String reference, String policy, String refusal,
			String refusalMessage) throws IOException {
		JsonObject detail = new JsonObject();
		detail.add(dtoKey, dto);
		if (subject == null || policy == null) {
			detail.add("detail_result_response", StandInServer.result("ERROR", subject == null ? AtmaService.INVALID : refusal,
					subject == null ? "no subject" : refusalMessage));
			return detail;
		}
		JsonObject licenseOrder = new JsonObject(), order = new JsonObject();
		licenseOrder.addProperty("dto_id", UUID.randomUUID().toString());
		licenseOrder.addProperty("license_order_item_identifier", UUID.randomUUID().toString());
		licenseOrder.addProperty("subject", subject);
		licenseOrder.addProperty("activation_date", LocalDate.now().toString());
		licenseOrder.addProperty("license_policy", policy);
		licenseOrder.addProperty("license_order_state", "LICENSE_ORDER_STATE_CREATED");
		order.addProperty("dto_id", UUID.randomUUID().toString());
		order.addProperty("product_reference", reference);
		order.add("license_order_dto", licenseOrder);
		JsonObject orders = orders(subject);
		String orderSystem = orderSystemOf(orderSystemDto);
		if (!orders.has(orderSystem)) {
			orders.add(orderSystem, new JsonArray());
		}
		orders.getAsJsonArray(orderSystem).add(order);
		write(new File(folder, "orders/" + subject + ".json"), orders);
		JsonArray placed = new JsonArray();
		placed.add(order);
		detail.add("detail_result_response", StandInServer.result("OK", "IA_OK", "ordered"));
		detail.add("license_order_detail_dtos", placed);
		return detail;
	}

	/** @return the licence policy an order of the product gets from the catalogue, or null when it cannot be ordered */
	private String policyOf(String productReference) throws IOException {
		File[] configs = new File(server.folder("atma"), "basic").listFiles();
		for (File config : configs == null ? new File[0] : configs) {
			for (File file : config.listFiles((dir, name) -> name.endsWith(".xml"))) {
				try {
					NodeList elements = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("*");
					for (int i = 0; i < elements.getLength(); i++) {
						Element element = (Element) elements.item(i);
						if (productReference.equals(element.getAttribute("productReference"))) {
							return "true".equals(element.getAttribute("availableForFree")) ? "LICENSE_POLICY_UNRESTRICTED"
									: "true".equals(element.getAttribute("hasExcerpt")) || "true".equals(element.getAttribute("excerpt")) ? "LICENSE_POLICY_RESTRICTED" : null;
						}
					}
				} catch (Exception e) {
					throw new IOException("Cannot read catalogue file " + file, e);
				}
			}
		}
		return null;
	}

	private JsonObject orders(String subject) throws IOException {
		File file = new File(folder, "orders/" + subject + ".json");
		return subject != null && file.isFile() ? StandInServer.GSON.fromJson(Files.readString(file.toPath()), JsonObject.class) : new JsonObject();
	}

	private static String orderSystemOf(JsonObject orderSystemDto) {
		return orderSystemDto == null ? "" : AtmaService.string(orderSystemDto, "order_system_identifier");
	}

	/** @return the subject the DTO names, else the caller's; null when neither is a plain name */
	private static String subject(JsonObject dto, String caller) {
		String subject = AtmaService.string(dto, "subject").isEmpty() ? caller : AtmaService.string(dto, "subject");
		return subject != null && subject.matches("[A-Za-z0-9@._-]+") ? subject : null;
	}

	private static void write(File file, JsonElement value) throws IOException {
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), value.toString());
	}
}
