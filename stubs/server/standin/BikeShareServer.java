// Stand-in for the bike-share system's own server and for Stripe's card-token endpoint, neither of
// which can be had here. It serves every path the app's CloudHelper builds under /api/ and Stripe's
// POST /v1/tokens on loopback, keeps users, codes, emails, cards, plans, locks and rentals in
// memory, and reads the system settings, stations, locks and system plans from stubs/server/data.json.
// Codes that a texting or mail service would deliver are printed, and kept for lastCode().
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BikeShareServer {
    public static final int PORT = 8089;

    // A user's auth status bits, as the app's AuthStatusParser reads them.
    static final int BANNED = 1, SMS_PENDING = 2, EMAIL_PENDING = 4, ADMIN_PENDING = 256, ABOUT_TO_EXPIRE = 512;
    // A user plan's status bits: email and admin pending as AuthStatusParser reads them,
    // rejected and expired as UserPlan reads them.
    static final int PLAN_EMAIL_PENDING = 4, PLAN_ADMIN_PENDING = 8, PLAN_REJECTED = 16, PLAN_EXPIRED = 32;

    private static BikeShareServer running;

    private final SecureRandom random = new SecureRandom();
    private final JsonObject system;
    private final JsonArray stations;
    private final Map<Integer, JsonObject> systemPlans = new LinkedHashMap<>();
    private final Map<String, Lock> locks = new LinkedHashMap<>();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, JsonObject> cardTokens = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final List<Rental> rentals = new ArrayList<>();
    private final List<String> errorReports = new ArrayList<>();
    private int nextId = 1;
    private volatile boolean offline;
    private long clockOffsetMs;

    static class Lock {
        String mac;
        int bikeNum;
        int station;
        byte[] key;
    }

    static class User {
        String phone, firstName, lastName, deviceId, token = "";
        int authStatus;
        final List<JsonObject> emails = new ArrayList<>();
        final List<JsonObject> cards = new ArrayList<>();
        final List<JsonObject> plans = new ArrayList<>();
    }

    static class Rental {
        int id, startStation, endStation, planPurchaseId;
        String phone, mac;
        byte[] block;
        Date start, end;
        double chargeAmount;
    }

    private BikeShareServer(JsonObject data) {
        system = data.getAsJsonObject("system");
        stations = data.getAsJsonArray("stations");
        for (JsonElement plan : data.getAsJsonArray("plans")) {
            systemPlans.put(plan.getAsJsonObject().get("id").getAsInt(), plan.getAsJsonObject());
        }
        for (JsonElement element : data.getAsJsonArray("locks")) {
            JsonObject json = element.getAsJsonObject();
            Lock lock = new Lock();
            lock.mac = json.get("mac").getAsString();
            lock.bikeNum = json.get("bikeNum").getAsInt();
            lock.station = json.get("station").getAsInt();
            lock.key = hexToBytes(json.get("key").getAsString());
            locks.put(lock.mac, lock);
        }
    }

    /** Starts the server once per process on loopback; later calls return the running one. */
    public static synchronized BikeShareServer start() throws IOException {
        if (running == null) {
            String dataFile = System.getProperty("standin.data", "stubs/server/data.json");
            BikeShareServer server = new BikeShareServer(JsonParser.parseString(
                    new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getAsJsonObject());
            HttpServer http;
            try {
                http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            } catch (BindException e) {
                throw new IOException("port " + PORT + " is taken: is another stand-in server running?", e);
            }
            http.createContext("/", server::handle);
            http.start();
            running = server;
            System.out.println("[stand-in server] listening on http://127.0.0.1:" + PORT + "/api/");
        }
        return running;
    }

    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }

    /** The last code sent to a phone number or an email address, as its owner would read it. */
    public synchronized String lastCode(String address) {
        return codes.get(address);
    }

    /** A user who registered and confirmed both codes before, on another phone. */
    public synchronized void addUser(String phone, String firstName, String lastName, String address) {
        User user = new User();
        user.phone = phone;
        user.firstName = firstName;
        user.lastName = lastName;
        JsonObject email = newEmail(address);
        email.addProperty("emailAuthorized", true);
        email.addProperty("emailedLastAuthed", now());
        user.emails.add(email);
        users.put(phone, user);
    }

    /** The system finds the user's email authorization about to expire and emails a new code. */
    public synchronized void emailAboutToExpire(String phone) {
        User user = users.get(phone);
        user.authStatus |= ABOUT_TO_EXPIRE;
        sendEmailCode(user.emails.get(0).get("email").getAsString());
    }

    /** The administrator's decision on a user waiting for approval: approved, or banned. */
    public synchronized void adminDecision(String phone, boolean approved) {
        User user = users.get(phone);
        user.authStatus &= ~ADMIN_PENDING;
        if (!approved) {
            user.authStatus |= BANNED;
        }
    }

    /** The system asks for the administrator's approval of the user. */
    public synchronized void requireAdminApproval(String phone) {
        users.get(phone).authStatus |= ADMIN_PENDING;
    }

    /** Sets status bits on a user's plan, as the system does when it expires. */
    public synchronized void addPlanStatus(String phone, int userPlanId, int bits) {
        for (JsonObject plan : users.get(phone).plans) {
            if (plan.get("id").getAsInt() == userPlanId) {
                plan.addProperty("planStatus", plan.get("planStatus").getAsInt() | bits);
            }
        }
    }

    /** The administrator's decision on a plan waiting for approval: approved, or rejected. */
    public synchronized void adminPlanDecision(String phone, int userPlanId, boolean approved) {
        for (JsonObject plan : users.get(phone).plans) {
            if (plan.get("id").getAsInt() == userPlanId) {
                int status = plan.get("planStatus").getAsInt() & ~PLAN_ADMIN_PENDING;
                plan.addProperty("planStatus", approved ? status : status | PLAN_REJECTED);
            }
        }
    }

    /** While offline, requests are dropped without an answer, as an unreachable server's are. */
    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    /** Time passes for the system (rentals run longer, plans expire), as the tests need it. */
    public synchronized void advanceClock(long minutes) {
        clockOffsetMs += minutes * 60 * 1000;
    }

    /** Sets the system's clock to a given moment; time runs on from there. */
    public synchronized void setClock(Date now) {
        clockOffsetMs = now.getTime() - System.currentTimeMillis();
    }

    /** Whether the system charges for rides, as its settings say. */
    public synchronized void setBilling(boolean billing) {
        system.addProperty("billing", billing);
    }

    public synchronized int openRentals(String phone) {
        int open = 0;
        for (Rental rental : rentals) {
            if (rental.phone.equals(phone) && rental.end == null) {
                open++;
            }
        }
        return open;
    }

    public synchronized List<String> errorReports() {
        return new ArrayList<>(errorReports);
    }

    // ---------------------------------------------------------------------------------------
    // HTTP

    private void handle(HttpExchange exchange) throws IOException {
        if (offline) {
            exchange.close();
            return;
        }
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        String body = read(exchange.getRequestBody());
        int httpStatus = 200;
        String answer;
        try {
            synchronized (this) {
                // This path is served for any method and whatever Authorization header comes,
                // while Stripe answers 401 to a request that carries no API key.
                if (path.startsWith("/v1/tokens")) {
                    JsonObject token = createCardToken(parseForm(body));
                    if (token.has("error")) {
                        httpStatus = 402;
                    }
                    answer = token.toString();
                } else if (path.startsWith("/api/")) {
                    answer = api(method, path.substring("/api/".length()), body,
                            exchange.getRequestHeaders().getFirst("Authorization")).toString();
                } else {
                    httpStatus = 404;
                    answer = result(404, 404, "no such path").toString();
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            httpStatus = 500;
            answer = result(500, 500, String.valueOf(e)).toString();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(httpStatus, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject api(String method, String path, String body, String authorization) {
        String[] parts = path.split("/");
        JsonObject json = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        String route = method + " " + path;

        if (route.equals("POST user/")) return register(json);
        if (route.equals("POST user/signin/")) return signIn(json);
        if (route.equals("POST user/sms/resend/")) return resendSms(json);
        if (route.equals("POST user/auth/")) return authCheck(json);
        if (path.startsWith("user/auth/sms/")) return checkSmsCode(decode(parts[3]), decode(parts[4]));
        if (route.equals("GET station/")) return stationList();
        if (route.equals("POST rental/return/scan/")) return returnScan(json);
        if (route.equals("POST logging/error")) return logError(json);

        User user = authenticate(authorization);
        if (user == null) return result(401, 401, "unauthorized");
        if (route.equals("PUT user/")) return updateUser(user, json);
        if (path.startsWith("user/auth/email/")) return checkEmailCode(user, decode(parts[3]), decode(parts[4]));
        if (route.equals("POST user/email/")) return addEmail(user, json);
        if (route.equals("POST user/email/resend/")) return resendEmail(user, json);
        if (method.equals("DELETE") && path.startsWith("user/email/")) return deleteEmail(user, decode(parts[2]));
        if (route.equals("GET user/creditcard/")) return ok(object("payments", array(user.cards)));
        if (route.equals("PUT user/creditcard/")) return addCard(user, json);
        if (method.equals("DELETE") && path.startsWith("user/creditcard/")) return deleteCard(user, Integer.parseInt(parts[2]));
        if (route.equals("GET user/systemplans/")) return ok(object("plans", array(systemPlans.values())));
        if (route.equals("GET user/plan/")) return userPlans(user);
        if (route.equals("PUT user/plan/")) return buyPlan(user, json);
        if (path.startsWith("user/plan/select/")) return selectPlan(user, Integer.parseInt(parts[3]));
        if (path.startsWith("user/plan/stopshow/")) return hidePlan(user, Integer.parseInt(parts[3]));
        if (route.equals("GET rental/")) return rentalList(user);
        if (route.equals("POST rental/checkout/")) return checkout(user, json);
        if (route.equals("POST rental/unlockcable/")) return unlockCable(user, json);
        return result(404, 404, "no such path: " + route);
    }

    private User authenticate(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                StandardCharsets.UTF_8).split(":", 2);
        User user = users.get(credentials[0]);
        return user != null && credentials.length == 2 && !user.token.isEmpty() && user.token.equals(credentials[1]) ? user : null;
    }

    // ---------------------------------------------------------------------------------------
    // Registration and sign-in

    private JsonObject register(JsonObject json) {
        String phone = json.get("phone").getAsString();
        String email = string(json, "email");
        if (!phone.matches("\\+?[0-9]{10,15}")) {
            return result(400, 58, "invalid phone number");
        }
        if (!email.isEmpty() && !emailAllowed(email, system.getAsJsonArray("validEmails"))) {
            return result(400, 54, "email not valid for this system");
        }
        User user = users.computeIfAbsent(phone, p -> new User());
        user.phone = phone;
        user.firstName = string(json, "firstName");
        user.lastName = string(json, "lastName");
        user.deviceId = string(json, "deviceId");
        user.token = "";
        user.authStatus = SMS_PENDING | (system.get("autoAuth").getAsInt() == 1 ? 0 : ADMIN_PENDING);
        user.emails.clear();
        if (!email.isEmpty()) {
            user.emails.add(newEmail(email));
            user.authStatus |= EMAIL_PENDING;
        }
        sendSms(user);
        return result(200, 1, "registered");
    }

    private JsonObject signIn(JsonObject json) {
        User user = users.get(string(json, "phone"));
        if (user == null) {
            return result(404, 2, "unknown user");
        }
        user.deviceId = string(json, "deviceId");
        user.authStatus |= SMS_PENDING;
        sendSms(user);
        return result(200, 1, "code sent");
    }

    private JsonObject resendSms(JsonObject json) {
        User user = users.get(string(json, "phone"));
        if (user == null) {
            return result(404, 2, "unknown user");
        }
        sendSms(user);
        return result(200, 1, "code sent");
    }

    private JsonObject checkSmsCode(String phone, String code) {
        User user = users.get(phone);
        if (user == null || !code.equals(codes.get(phone))) {
            return result(400, 3, "incorrect code");
        }
        codes.remove(phone);
        user.authStatus &= ~SMS_PENDING;
        user.token = randomHex(16);
        JsonObject message = new JsonObject();
        message.addProperty("token", user.token);
        message.addProperty("authStatus", user.authStatus);
        return ok(message);
    }

    private JsonObject authCheck(JsonObject json) {
        User user = users.get(string(json, "user"));
        JsonObject message = new JsonObject();
        message.add("plans", array(systemPlans.values()));
        message.add("system", system);
        if (user == null || user.token.isEmpty() || !user.token.equals(string(json, "token"))) {
            message.add("user", new JsonObject());
            return result(401, 401, message);
        }
        refreshPlans(user);
        JsonObject info = new JsonObject();
        info.addProperty("firstName", user.firstName);
        info.addProperty("lastName", user.lastName);
        info.addProperty("phone", user.phone);
        JsonObject userJson = new JsonObject();
        userJson.addProperty("authStatus", user.authStatus);
        userJson.add("userInfo", info);
        userJson.add("emails", array(user.emails));
        userJson.add("payment", array(user.cards));
        userJson.add("plans", visiblePlans(user));
        message.add("user", userJson);
        return ok(message);
    }

    private JsonObject updateUser(User user, JsonObject json) {
        user.firstName = string(json, "firstName");
        user.lastName = string(json, "lastName");
        return result(200, 1, "updated");
    }

    // ---------------------------------------------------------------------------------------
    // Emails

    private JsonObject checkEmailCode(User user, String address, String code) {
        JsonObject email = findEmail(user, address);
        if (email == null || !code.equals(codes.get(address))) {
            return result(400, 3, "incorrect code");
        }
        codes.remove(address);
        email.addProperty("emailAuthorized", true);
        email.addProperty("emailedLastAuthed", now());
        user.authStatus &= ~(EMAIL_PENDING | ABOUT_TO_EXPIRE);
        for (JsonObject plan : user.plans) {
            JsonObject systemPlan = systemPlans.get(plan.get("planId").getAsInt());
            int status = plan.get("planStatus").getAsInt();
            if ((status & PLAN_EMAIL_PENDING) != 0 && emailAllowed(address, systemPlan.getAsJsonArray("validEmails"))) {
                plan.addProperty("planStatus", status & ~PLAN_EMAIL_PENDING);
            }
        }
        JsonObject message = new JsonObject();
        message.addProperty("authStatus", user.authStatus);
        return ok(message);
    }

    private JsonObject addEmail(User user, JsonObject json) {
        String address = string(json, "email").trim();
        if (!address.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return result(400, 53, "invalid email");
        }
        if (!emailAllowed(address, system.getAsJsonArray("validEmails"))) {
            return result(400, 54, "email not valid for this system");
        }
        JsonObject email = findEmail(user, address);
        if (email == null) {
            email = newEmail(address);
            user.emails.add(email);
        } else {
            sendEmailCode(address);
        }
        return ok(email);
    }

    /** Sends the code again; while registering, a new address replaces the unconfirmed one. */
    private JsonObject resendEmail(User user, JsonObject json) {
        String address = string(json, "email");
        if (findEmail(user, address) != null) {
            sendEmailCode(address);
        } else if ((user.authStatus & EMAIL_PENDING) != 0) {
            user.emails.removeIf(email -> !email.get("emailAuthorized").getAsBoolean());
            user.emails.add(newEmail(address));
        } else {
            return result(400, 23, "unknown email");
        }
        return ok(object("email", address));
    }

    private JsonObject deleteEmail(User user, String address) {
        JsonObject email = findEmail(user, address);
        if (email == null) {
            return result(400, 23, "unknown email");
        }
        if (user.emails.size() == 1) {
            return result(400, 21, "the last email cannot be removed");
        }
        for (JsonObject plan : user.plans) {
            JsonObject systemPlan = systemPlans.get(plan.get("planId").getAsInt());
            if ((plan.get("planStatus").getAsInt() & PLAN_EMAIL_PENDING) != 0
                    && emailAllowed(address, systemPlan.getAsJsonArray("validEmails"))) {
                return result(400, 22, "a pending plan needs this email");
            }
        }
        user.emails.remove(email);
        JsonObject answer = result(200, 1, "");
        answer.add("message", array(user.emails));
        return answer;
    }

    private JsonObject newEmail(String address) {
        JsonObject email = new JsonObject();
        email.addProperty("emailAuthorized", false);
        email.addProperty("email", address);
        email.addProperty("emailedLastAuthed", "null");
        email.addProperty("emailAuthCreated", now());
        sendEmailCode(address);
        return email;
    }

    private JsonObject findEmail(User user, String address) {
        for (JsonObject email : user.emails) {
            if (email.get("email").getAsString().equalsIgnoreCase(address)) {
                return email;
            }
        }
        return null;
    }

    /** True when the list is empty or the address ends in one of its domains. */
    private static boolean emailAllowed(String address, JsonArray domains) {
        if (domains == null || domains.size() == 0) {
            return true;
        }
        for (JsonElement domain : domains) {
            if (address.toLowerCase(Locale.ROOT).endsWith("@" + domain.getAsString().toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    private void sendSms(User user) {
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(user.phone, code);
        System.out.println("[stand-in SMS to " + user.phone + "] Your verification code is " + code);
    }

    private void sendEmailCode(String address) {
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(address, code);
        System.out.println("[stand-in email to " + address + "] Your email code is " + code);
    }

    // ---------------------------------------------------------------------------------------
    // Cards (Stripe's token endpoint, then the app's server)

    private JsonObject createCardToken(Map<String, String> form) {
        String number = form.getOrDefault("card[number]", "").replaceAll("\\s", "");
        // The number is the only field checked here; Stripe also answers a 402 card_error for an
        // expiry date in the past.
        if (!luhnValid(number)) {
            JsonObject error = new JsonObject();
            error.addProperty("type", "card_error");
            error.addProperty("code", "incorrect_number");
            error.addProperty("param", "number");
            error.addProperty("message", "Your card number is incorrect.");
            return object("error", error);
        }
        JsonObject card = new JsonObject();
        card.addProperty("id", "card_" + randomHex(12));
        card.addProperty("object", "card");
        card.addProperty("last4", number.substring(number.length() - 4));
        // A missing or non-numeric expiry throws here, so handle answers 500, while Stripe answers
        // 400 with an invalid_request_error naming the missing parameter.
        card.addProperty("exp_month", Integer.parseInt(form.get("card[exp_month]")));
        card.addProperty("exp_year", Integer.parseInt(form.get("card[exp_year]")));
        card.addProperty("brand", brand(number));
        card.addProperty("type", brand(number));
        // Funding and country are fixed here, while Stripe reports the card's own funding type and
        // country.
        card.addProperty("funding", "credit");
        card.addProperty("country", "US");
        JsonObject token = new JsonObject();
        token.addProperty("id", "tok_" + randomHex(12));
        token.addProperty("object", "token");
        token.addProperty("type", "card");
        // The token is always in test mode here, while Stripe sets livemode from the API key used.
        token.addProperty("livemode", false);
        token.addProperty("used", false);
        token.addProperty("created", System.currentTimeMillis() / 1000);
        token.add("card", card);
        cardTokens.put(token.get("id").getAsString(), card);
        return token;
    }

    private JsonObject addCard(User user, JsonObject json) {
        JsonObject tokenCard = cardTokens.remove(string(json, "stripeToken"));
        if (tokenCard == null) {
            return result(400, 40, "unknown or used card token");
        }
        JsonObject card = new JsonObject();
        card.addProperty("id", nextId++);
        card.addProperty("stripeCreditCard", tokenCard.get("id").getAsString());
        card.addProperty("cardLast4", tokenCard.get("last4").getAsString());
        card.addProperty("expMonth", tokenCard.get("exp_month").getAsInt());
        card.addProperty("expYear", tokenCard.get("exp_year").getAsInt());
        card.addProperty("brand", tokenCard.get("brand").getAsString());
        card.addProperty("phone", Long.parseLong(user.phone.replaceAll("[^0-9]", "")));
        card.addProperty("status", 0);
        user.cards.clear();
        user.cards.add(card);
        return ok(card);
    }

    private JsonObject deleteCard(User user, int id) {
        if (!user.cards.removeIf(card -> card.get("id").getAsInt() == id)) {
            return result(400, 41, "unknown card");
        }
        JsonObject answer = result(200, 1, "");
        answer.add("message", array(user.cards));
        return answer;
    }

    static boolean luhnValid(String number) {
        if (!number.matches("[0-9]{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private static String brand(String number) {
        if (number.startsWith("4")) return "Visa";
        if (number.matches("5[1-5].*")) return "MasterCard";
        if (number.matches("3[47].*")) return "American Express";
        if (number.matches("6(011|5).*")) return "Discover";
        return "Unknown";
    }

    // ---------------------------------------------------------------------------------------
    // Plans

    private JsonObject buyPlan(User user, JsonObject json) {
        JsonObject systemPlan = systemPlans.get(json.get("plan").getAsInt());
        if (systemPlan == null || systemPlan.get("state").getAsInt() != 1) {
            return result(400, 61, "invalid plan");
        }
        if (user.cards.isEmpty()) {
            return result(400, 42, "no payment method");
        }
        int status = 0;
        if (systemPlan.get("emailAuthRequired").getAsBoolean()) {
            status |= PLAN_EMAIL_PENDING;
            for (JsonObject email : user.emails) {
                String address = email.get("email").getAsString();
                if (emailAllowed(address, systemPlan.getAsJsonArray("validEmails"))) {
                    if (email.get("emailAuthorized").getAsBoolean()) {
                        status &= ~PLAN_EMAIL_PENDING;
                    } else {
                        sendEmailCode(address);
                    }
                }
            }
        }
        if (systemPlan.get("adminAuthRequired").getAsBoolean()) {
            status |= PLAN_ADMIN_PENDING;
        }
        boolean first = selectedPlan(user) == null && status == 0;
        JsonObject plan = new JsonObject();
        plan.addProperty("id", nextId++);
        plan.addProperty("planId", systemPlan.get("id").getAsInt());
        plan.addProperty("planStatus", status);
        plan.addProperty("planPurchasedOn", now());
        plan.addProperty("planSelectedOn", first ? now() : "null");
        plan.addProperty("freePeriodBalance", systemPlan.get("freePeriodRefill").getAsInt());
        plan.addProperty("lastFreePeriodRefill", now());
        plan.addProperty("selected", first);
        plan.addProperty("hidden", false);
        user.plans.add(plan);
        JsonObject answer = ok(withoutHidden(plan));
        answer.addProperty("event", 1);
        return answer;
    }

    private JsonObject selectPlan(User user, int id) {
        JsonObject chosen = findPlan(user, id);
        if (chosen == null || chosen.get("planStatus").getAsInt() != 0) {
            return result(400, 61, "this plan cannot be made primary");
        }
        for (JsonObject plan : user.plans) {
            plan.addProperty("selected", plan == chosen);
        }
        chosen.addProperty("planSelectedOn", now());
        return userPlans(user);
    }

    private JsonObject hidePlan(User user, int id) {
        JsonObject plan = findPlan(user, id);
        if (plan == null) {
            return result(400, 61, "unknown plan");
        }
        plan.addProperty("hidden", true);
        plan.addProperty("selected", false);
        return userPlans(user);
    }

    private JsonObject userPlans(User user) {
        refreshPlans(user);
        return ok(object("userPlans", visiblePlans(user)));
    }

    /** Marks plans past their system plan's expiration, and refills free periods once a day. */
    private void refreshPlans(User user) {
        long day = 24L * 60 * 60 * 1000;
        for (JsonObject plan : user.plans) {
            JsonObject systemPlan = systemPlans.get(plan.get("planId").getAsInt());
            String expiration = systemPlan.get("expiration").getAsString();
            if (!expiration.equals("null") && parse(expiration).before(clock())) {
                plan.addProperty("planStatus", plan.get("planStatus").getAsInt() | PLAN_EXPIRED);
            }
            if (!"day".equals(systemPlan.get("freePeriodRefillPeriod").getAsString())) {
                continue;
            }
            if (clock().getTime() - parse(plan.get("lastFreePeriodRefill").getAsString()).getTime() >= day) {
                plan.addProperty("freePeriodBalance", systemPlan.get("freePeriodRefill").getAsInt());
                plan.addProperty("lastFreePeriodRefill", now());
            }
        }
    }

    private JsonArray visiblePlans(User user) {
        JsonArray visible = new JsonArray();
        for (JsonObject plan : user.plans) {
            if (!plan.get("hidden").getAsBoolean()) {
                visible.add(withoutHidden(plan));
            }
        }
        return visible;
    }

    private static JsonObject withoutHidden(JsonObject plan) {
        JsonObject copy = plan.deepCopy();
        copy.remove("hidden");
        return copy;
    }

    private JsonObject findPlan(User user, int id) {
        for (JsonObject plan : user.plans) {
            if (plan.get("id").getAsInt() == id && !plan.get("hidden").getAsBoolean()) {
                return plan;
            }
        }
        return null;
    }

    private JsonObject selectedPlan(User user) {
        for (JsonObject plan : user.plans) {
            if (plan.get("selected").getAsBoolean()) {
                return plan;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // Stations and rentals

    private JsonObject stationList() {
        JsonArray list = new JsonArray();
        for (JsonElement element : stations) {
            JsonObject station = element.getAsJsonObject().deepCopy();
            int docked = 0;
            for (Lock lock : locks.values()) {
                if (lock.station == station.get("id").getAsInt()) {
                    docked++;
                }
            }
            station.addProperty("numlocks", docked);
            list.add(station);
        }
        return object("json_list", list.toString());
    }

    private JsonObject checkout(User user, JsonObject json) {
        JsonObject plan = findPlan(user, json.get("purchasePlanId").getAsInt());
        if (plan == null || plan.get("planStatus").getAsInt() != 0 || !plan.get("selected").getAsBoolean()) {
            return result(400, 61, "invalid plan");
        }
        JsonObject systemPlan = systemPlans.get(plan.get("planId").getAsInt());
        int open = 0;
        for (Rental rental : rentals) {
            if (rental.phone.equals(user.phone) && rental.end == null) {
                open++;
            }
        }
        if (open >= systemPlan.get("maxRentals").getAsInt()) {
            return result(400, 46, "too many open rentals");
        }
        Lock lock = locks.get(string(json, "lockMAC").toUpperCase(Locale.ROOT));
        if (lock == null || lock.station == 0) {
            return result(400, 47, "this bike is not available");
        }
        Rental rental = new Rental();
        rental.id = nextId++;
        rental.phone = user.phone;
        rental.mac = lock.mac;
        rental.block = Base64.getMimeDecoder().decode(string(json, "duration"));
        rental.start = clock();
        rental.startStation = lock.station;
        rental.planPurchaseId = plan.get("id").getAsInt();
        rentals.add(rental);
        lock.station = 0;
        JsonObject message = new JsonObject();
        message.addProperty("id", rental.id);
        message.addProperty("lockModule", lock.mac);
        message.addProperty("startStation", rental.startStation);
        message.addProperty("startTime", format(rental.start));
        message.addProperty("bikeNum", lock.bikeNum);
        message.addProperty("unlockCode", unlockCode(lock, rental.block));
        return ok(message);
    }

    private JsonObject unlockCable(User user, JsonObject json) {
        for (Rental rental : rentals) {
            if (rental.id == json.get("rentalId").getAsInt() && rental.phone.equals(user.phone)
                    && rental.mac.equalsIgnoreCase(string(json, "mac")) && rental.end == null) {
                return ok(object("unlockCode", unlockCode(locks.get(rental.mac), rental.block)));
            }
        }
        return result(400, 48, "no open rental for this lock");
    }

    /** A docked lock reported by a phone near a station closes its open rental there. */
    private JsonObject returnScan(JsonObject json) {
        int stationId = json.has("stationId") ? json.get("stationId").getAsInt() : 0;
        JsonArray closed = new JsonArray();
        for (JsonElement element : json.getAsJsonArray("locks")) {
            Lock lock = locks.get(string(element.getAsJsonObject(), "mac").toUpperCase(Locale.ROOT));
            if (lock == null) {
                continue;
            }
            for (Rental rental : rentals) {
                if (rental.mac.equals(lock.mac) && rental.end == null) {
                    closeRental(rental, stationId);
                    closed.add(rental.id);
                }
            }
            if (stationId != 0) {
                lock.station = stationId;
            }
        }
        return ok(object("closed", closed));
    }

    private void closeRental(Rental rental, int stationId) {
        rental.end = clock();
        rental.endStation = stationId;
        User user = users.get(rental.phone);
        JsonObject plan = null;
        for (JsonObject candidate : user.plans) {
            if (candidate.get("id").getAsInt() == rental.planPurchaseId) {
                plan = candidate;
            }
        }
        JsonObject systemPlan = systemPlans.get(plan.get("planId").getAsInt());
        long increment = systemPlan.get("rentalIncrement").getAsLong();
        long seconds = (rental.end.getTime() - rental.start.getTime()) / 1000;
        long periods = Math.max(1, (seconds + increment - 1) / increment);
        long charged = Math.max(0, periods - systemPlan.get("freePeriodsPerTrip").getAsInt());
        int balance = plan.get("freePeriodBalance").getAsInt();
        long fromBalance = Math.min(balance, charged);
        plan.addProperty("freePeriodBalance", balance - fromBalance);
        charged -= fromBalance;
        // In cents, as the app reads it.
        rental.chargeAmount = systemPlan.get("rentalBasePrice").getAsInt() + charged * systemPlan.get("rentalRate").getAsInt();
    }

    private JsonObject rentalList(User user) {
        JsonArray list = new JsonArray();
        for (Rental rental : rentals) {
            if (!rental.phone.equals(user.phone)) {
                continue;
            }
            JsonObject json = new JsonObject();
            json.addProperty("id", rental.id);
            json.addProperty("lock", rental.mac);
            json.addProperty("startTime", format(rental.start));
            json.addProperty("endTime", rental.end == null ? "null" : format(rental.end));
            json.addProperty("startStation", rental.startStation);
            json.addProperty("endStation", rental.endStation);
            json.addProperty("chargeAmount", rental.chargeAmount);
            json.addProperty("bikeNum", locks.get(rental.mac).bikeNum);
            list.add(json);
        }
        // The key is spelled as the app reads it.
        return ok(object("renatls", list));
    }

    /** The lock's AES-128 encryption of the block it advertised, as 32 hex digits. */
    static String unlockCode(Lock lock, byte[] block) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(lock.key, "AES"));
            StringBuilder hex = new StringBuilder();
            for (byte b : cipher.doFinal(block)) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private JsonObject logError(JsonObject json) {
        errorReports.add(json.toString());
        System.out.println("[stand-in server] error report: " + json);
        return result(200, 1, "logged");
    }

    // ---------------------------------------------------------------------------------------
    // Helpers

    private static JsonObject result(int status, int event, Object message) {
        JsonObject json = new JsonObject();
        json.addProperty("status", status);
        json.addProperty("event", event);
        if (message instanceof JsonElement) {
            json.add("message", (JsonElement) message);
        } else {
            json.addProperty("message", String.valueOf(message));
        }
        return json;
    }

    private static JsonObject ok(JsonElement message) {
        return result(200, 1, message);
    }

    private static JsonObject object(String key, Object value) {
        JsonObject json = new JsonObject();
        if (value instanceof JsonElement) {
            json.add(key, (JsonElement) value);
        } else {
            json.addProperty(key, String.valueOf(value));
        }
        return json;
    }

    private static JsonArray array(Iterable<JsonObject> items) {
        JsonArray array = new JsonArray();
        for (JsonObject item : items) {
            array.add(item);
        }
        return array;
    }

    private static String string(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : "";
    }

    private static SimpleDateFormat dateFormat() {
        return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
    }

    private static String format(Date date) {
        return dateFormat().format(date);
    }

    private String now() {
        return format(clock());
    }

    /** The system's time, which advanceClock moves on. */
    private Date clock() {
        return new Date(System.currentTimeMillis() + clockOffsetMs);
    }

    private static Date parse(String date) {
        try {
            return dateFormat().parse(date);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(date, e);
        }
    }

    private String randomHex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        StringBuilder hex = new StringBuilder();
        for (byte b : value) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String decode(String part) {
        try {
            return URLDecoder.decode(part, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                form.put(decode(keyValue[0]), decode(keyValue[1]));
            }
        }
        return form;
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}
