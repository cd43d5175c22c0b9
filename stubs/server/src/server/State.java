// Stand-in for the bike-sharing back end's data and rules (the real API server cannot be had here):
// in-memory tables loaded from stubs/server/seed.json, and one method per API endpoint.
// SMS (verification codes) and card billing are stand-ins too: codes go to the log, payments are
// completed only when a test has set the billing to "paid".
package server;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class State {
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final String[] TABLES = {"projects", "stations", "bikes", "bikers", "coupons", "rentals", "payments",
            "reservations", "orders", "redemptions", "logs", "reports", "ratings"};
    static final String[] BIKER_FIELDS = {"id", "first_name", "last_name", "email", "mobile", "address",
            "topup_enabled", "taxis_validation", "identity_verified", "birth_year", "mobile_verified",
            "payment_verified", "avatar", "disabled", "balance"};
    static final String[] PROJECT_FIELDS = {"id", "label", "logo", "invoice_logo", "white_logo", "color", "lat",
            "lng", "subdomain", "taxis_validation"};

    final Map<String, List<JSONObject>> tables = new LinkedHashMap<>();
    final Map<String, byte[]> avatars = new LinkedHashMap<>();
    final int reservationMinutes;
    boolean paid;
    private final SecureRandom random = new SecureRandom();

    State(Path seedFile) throws Exception {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8));
        for (String t : TABLES) {
            List<JSONObject> rows = new ArrayList<>();
            JSONArray a = seed.optJSONArray(t);
            for (int i = 0; a != null && i < a.length(); i++) rows.add(a.getJSONObject(i));
            tables.put(t, rows);
        }
        reservationMinutes = Integer.parseInt(seed.optString("reservation_minutes", "15"));
    }

    // ---------------------------------------------------------------- helpers

    static String now() { return LocalDateTime.now().format(DATE); }

    static String s(JSONObject o, String k) {
        if (o == null || o.isNull(k)) return "";
        return o.optString(k, "").trim();
    }

    static int i(JSONObject o, String k) {
        try { return Integer.parseInt(s(o, k)); } catch (NumberFormatException e) { return 0; }
    }

    static double d(String v) {
        try { return Double.parseDouble(v.trim()); } catch (Exception e) { return Double.NaN; }
    }

    List<JSONObject> table(String name) {
        List<JSONObject> t = tables.get(name);
        if (t == null) throw new IllegalArgumentException("no table " + name);
        return t;
    }

    JSONObject find(String table, String id) {
        for (JSONObject o : table(table)) if (s(o, "id").equals(id) && !id.isEmpty()) return o;
        return null;
    }

    JSONObject insert(String table, JSONObject row) throws Exception {
        int max = 0;
        for (JSONObject o : table(table)) max = Math.max(max, i(o, "id"));
        row.put("id", String.valueOf(max + 1));
        table(table).add(row);
        return row;
    }

    static JSONObject pick(JSONObject o, String... keys) throws Exception {
        JSONObject r = new JSONObject();
        for (String k : keys) r.put(k, o.isNull(k) ? (o.has(k) ? JSONObject.NULL : "") : o.opt(k));
        return r;
    }

    static JSONObject answer(String count) throws Exception { return new JSONObject().put("count", count); }

    static JSONObject fail(String error, String listName) throws Exception {
        JSONObject r = answer("0").put("error", error).put("responseText", error);
        if (listName != null) r.put(listName, new JSONArray());
        return r;
    }

    static JSONObject one(String listName, JSONObject row) throws Exception {
        return answer("1").put(listName, new JSONArray().put(row));
    }

    static JSONObject many(String listName, List<JSONObject> rows) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject r : rows) a.put(r);
        return answer(String.valueOf(rows.size())).put(listName, a);
    }

    static void addToBalance(JSONObject biker, int cents) throws Exception {
        biker.put("balance", String.valueOf(i(biker, "balance") + cents));
    }

    static LocalDateTime parseDate(String v) {
        try { return LocalDateTime.parse(v.trim(), DATE); } catch (Exception e) { return null; }
    }

    /** Cost in cents exactly as MyFragment.caclulateCost computes it from the bike's project_costs. */
    static int cost(JSONObject c, long minutes) {
        int dur = (int) minutes - i(c, "free");
        int amount = 0;
        if (dur > 0) {
            amount = (int) (Math.ceil((double) dur / d(s(c, "step"))) * i(c, "cost"));
            if (dur > i(c, "overtime_limit")) amount += i(c, "overtime_penalty");
        }
        return amount + i(c, "pricing_initial_fee");
    }

    /** Ray casting over the station's geofence ([[lat,lng],...]), x = lng, y = lat. */
    static boolean inside(JSONObject station, double lat, double lng) {
        JSONArray g = station.optJSONArray("geofence");
        if (g == null || Double.isNaN(lat) || Double.isNaN(lng)) return false;
        boolean in = false;
        for (int a = 0, b = g.length() - 1; a < g.length(); b = a++) {
            JSONArray p = g.optJSONArray(a), q = g.optJSONArray(b);
            double ya = d(p.optString(0)), xa = d(p.optString(1)), yb = d(q.optString(0)), xb = d(q.optString(1));
            if ((ya > lat) != (yb > lat) && lng < (xb - xa) * (lat - ya) / (yb - ya) + xa) in = !in;
        }
        return in;
    }

    JSONObject stationAt(String lat, String lng) {
        for (JSONObject st : table("stations")) if (inside(st, d(lat), d(lng))) return st;
        return null;
    }

    String stationName(String id) {
        JSONObject st = find("stations", id);
        return st == null ? "-" : s(st, "label");
    }

    JSONObject bikerView(JSONObject b) throws Exception { return pick(b, BIKER_FIELDS); }

    JSONObject costs(JSONObject bike) {
        JSONObject p = find("projects", s(bike, "project_id"));
        JSONObject c = p == null ? null : p.optJSONObject("costs");
        return c == null ? new JSONObject() : c;
    }

    JSONObject bikeView(JSONObject b) throws Exception {
        return pick(b, "id", "project_id", "label", "number", "tag", "lat", "lng", "status", "reserved_by_biker_id")
                .put("project_costs", costs(b));
    }

    JSONObject rentalView(JSONObject r) throws Exception {
        JSONObject bike = find("bikes", s(r, "bike_id"));
        boolean open = r.isNull("end_date") || s(r, "end_date").isEmpty();
        return pick(r, "id", "biker_id", "bike_id", "start_date", "start_station_id", "end_station_id", "duration", "cost")
                .put("end_date", open ? JSONObject.NULL : s(r, "end_date"))
                .put("bike_label", bike == null ? "" : s(bike, "label"))
                .put("start_station_name", stationName(s(r, "start_station_id")))
                .put("end_station_name", open ? "-" : stationName(s(r, "end_station_id")));
    }

    JSONObject openRental(String bikerId) {
        for (JSONObject r : table("rentals"))
            if (s(r, "biker_id").equals(bikerId) && (r.isNull("end_date") || s(r, "end_date").isEmpty())) return r;
        return null;
    }

    List<JSONObject> openReservations(String bikerId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : table("reservations"))
            if (s(r, "biker_id").equals(bikerId) && s(r, "status").equals("open")) out.add(r);
        return out;
    }

    /** Reservations past their end_date expire and free their bike. Run before every API call. */
    void expireReservations() throws Exception {
        LocalDateTime now = LocalDateTime.now();
        for (JSONObject r : table("reservations")) {
            LocalDateTime end = parseDate(s(r, "end_date"));
            if (s(r, "status").equals("open") && end != null && end.isBefore(now)) endReservation(r, "expired");
        }
    }

    void endReservation(JSONObject r, String status) throws Exception {
        r.put("status", status);
        JSONObject bike = find("bikes", s(r, "bike_id"));
        if (bike != null && s(bike, "reserved_by_biker_id").equals(s(r, "biker_id"))) {
            bike.put("reserved_by_biker_id", "");
            if (s(bike, "status").equals("5")) bike.put("status", "1");
        }
    }

    String sendSms(JSONObject biker) throws Exception {
        String code = String.valueOf(1000 + random.nextInt(9000));
        biker.put("sms_code", code).put("last_sms_code", code);
        System.out.println("SMS to " + s(biker, "mobile") + ": " + code);
        return code;
    }

    String lastSmsCode(String bikerIdOrMobile) {
        for (JSONObject b : table("bikers"))
            if (s(b, "id").equals(bikerIdOrMobile) || s(b, "mobile").equals(bikerIdOrMobile))
                return b.has("last_sms_code") ? s(b, "last_sms_code") : null;
        return null;
    }

    private static final String[][] TEXT = {
            {"Unknown user.", "Άγνωστος χρήστης."},
            {"Your account is disabled.", "Ο λογαριασμός σας είναι απενεργοποιημένος."},
            {"Please verify your mobile number first.", "Επιβεβαιώστε πρώτα τον αριθμό του κινητού σας."},
            {"Please add a payment card first.", "Προσθέστε πρώτα μια κάρτα πληρωμής."},
            {"Unknown bike.", "Άγνωστο ποδήλατο."},
            {"You already have an open rental.", "Έχετε ήδη μια ενεργή ενοικίαση."},
            {"This bike is already rented.", "Το ποδήλατο είναι ήδη νοικιασμένο."},
            {"This bike is reserved by another user.", "Το ποδήλατο έχει κρατηθεί από άλλο χρήστη."},
            {"This bike is not available.", "Το ποδήλατο δεν είναι διαθέσιμο."},
            {"Your balance is too low, please top up.", "Το υπόλοιπό σας δεν επαρκεί, κάντε ανανέωση."},
            {"You already have an active reservation.", "Έχετε ήδη μια ενεργή κράτηση."},
            {"The bike is available.", "Το ποδήλατο είναι διαθέσιμο."},
            {"Reservation added.", "Η κράτηση καταχωρήθηκε."}};

    static String text(int n, String locale) { return TEXT[n][locale.equals("el") ? 1 : 0]; }

    /** Why this biker may not rent this bike, or null when the rental may start. */
    Integer rentalRefusal(JSONObject biker, JSONObject bike) {
        if (biker == null) return 0;
        if (s(biker, "disabled").equals("1")) return 1;
        if (!s(biker, "mobile_verified").equals("1")) return 2;
        if (!s(biker, "payment_verified").equals("1")) return 3;
        if (bike == null) return 4;
        if (openRental(s(biker, "id")) != null) return 5;
        String st = s(bike, "status");
        if (st.equals("2")) return 6;
        if (st.equals("5") && !s(bike, "reserved_by_biker_id").equals(s(biker, "id"))) return 7;
        if (!st.equals("1") && !st.equals("5")) return 8;
        if (i(biker, "balance") < i(costs(bike), "initial_fee")) return 9;
        return null;
    }

    // ---------------------------------------------------------------- endpoints

    JSONObject projects() throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : table("projects")) out.add(pick(p, PROJECT_FIELDS));
        return many("projects", out);
    }

    JSONObject login(JSONObject in) throws Exception {
        for (JSONObject b : table("bikers"))
            if (s(b, "email").equalsIgnoreCase(s(in, "email")) && !s(in, "email").isEmpty()
                    && s(b, "password").equals(in.optString("password", "")))
                return one("bikers", bikerView(b));
        return fail("Wrong e-mail or password.", "bikers");
    }

    JSONObject emailTaken(String email, JSONObject self) {
        for (JSONObject b : table("bikers")) if (b != self && s(b, "email").equalsIgnoreCase(email)) return b;
        return null;
    }

    /** Decodes a Base64 JPEG/PNG avatar, stores it and returns its name under /images/, or null. */
    String storeAvatar(String bikerId, String b64) {
        byte[] img;
        try { img = Base64.getMimeDecoder().decode(b64); } catch (IllegalArgumentException e) { return null; }
        boolean png = img.length > 8 && (img[0] & 0xff) == 0x89 && img[1] == 'P';
        boolean jpg = img.length > 3 && (img[0] & 0xff) == 0xFF && (img[1] & 0xff) == 0xD8;
        if (!png && !jpg) return null;
        String name = "biker" + bikerId + "-" + (avatars.size() + 1) + (png ? ".png" : ".jpg");
        avatars.put(name, img);
        return name;
    }

    JSONObject addBiker(JSONObject in) throws Exception {
        for (String k : new String[]{"first_name", "last_name", "email", "password", "mobile"})
            if (s(in, k).isEmpty()) return fail("Missing " + k + ".", "bikers");
        if (!s(in, "email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail("Invalid e-mail.", "bikers");
        if (emailTaken(s(in, "email"), null) != null) return fail("This e-mail is already registered.", "bikers");
        JSONObject b = new JSONObject();
        for (String k : new String[]{"first_name", "last_name", "email", "mobile", "address", "birth_year"}) b.put(k, s(in, k));
        b.put("password", in.optString("password")).put("balance", "0").put("mobile_verified", "0")
                .put("payment_verified", "0").put("identity_verified", "0").put("disabled", "0")
                .put("topup_enabled", "1").put("taxis_validation", "0").put("avatar", "avatar.png")
                .put("card_3ds", "0").put("created_at", now());
        insert("bikers", b);
        if (!s(in, "avatar").isEmpty()) {
            String name = storeAvatar(s(b, "id"), s(in, "avatar"));
            if (name != null) b.put("avatar", name);
        }
        sendSms(b);
        return one("bikers", bikerView(b));
    }

    JSONObject getBiker(String id) throws Exception {
        JSONObject b = find("bikers", id);
        return b == null ? fail("Unknown user.", "bikers") : one("bikers", bikerView(b));
    }

    JSONObject editBiker(String id, JSONObject in) throws Exception {
        JSONObject b = find("bikers", id);
        if (b == null) return fail("Unknown user.", "bikers");
        String email = s(in, "email");
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail("Invalid e-mail.", "bikers");
        if (!email.isEmpty() && emailTaken(email, b) != null) return fail("This e-mail is already registered.", "bikers");
        String avatar = null;
        if (!s(in, "avatar").isEmpty() && (avatar = storeAvatar(id, s(in, "avatar"))) == null)
            return fail("The picture could not be read.", "bikers");
        boolean locked = s(b, "identity_verified").equals("1") || s(b, "identity_verified").equals("2");
        for (String k : new String[]{"first_name", "last_name", "address", "birth_year", "email"}) {
            if (locked && !k.equals("address") && !k.equals("email")) continue;
            if (in.has(k) && (!s(in, k).isEmpty() || k.equals("address"))) b.put(k, s(in, k));
        }
        String pw = in.optString("password", "");
        if (!pw.isEmpty() && !pw.equals("******")) b.put("password", pw);
        if (avatar != null) b.put("avatar", avatar);
        String mobile = s(in, "mobile");
        if (!mobile.isEmpty() && !mobile.equals(s(b, "mobile"))) {
            b.put("mobile", mobile).put("mobile_verified", "0");
            sendSms(b);
        }
        return one("bikers", bikerView(b));
    }

    JSONObject verify(String id, JSONObject in) throws Exception {
        JSONObject b = find("bikers", id);
        if (b == null) return fail("Unknown user.", "bikers");
        if (!b.has("sms_code") || !s(b, "sms_code").equals(s(in, "code"))) return fail("Wrong code.", "bikers");
        b.put("mobile_verified", "1");
        b.remove("sms_code");
        return one("bikers", bikerView(b));
    }

    JSONObject redeem(JSONObject in) throws Exception {
        JSONObject b = find("bikers", s(in, "biker_id"));
        if (b == null) return fail("Unknown user.", "bikers");
        JSONObject coupon = null;
        for (JSONObject c : table("coupons")) if (s(c, "code").equalsIgnoreCase(s(in, "code"))) coupon = c;
        if (coupon == null || s(in, "code").isEmpty()) return fail("Unknown coupon code.", "bikers");
        for (JSONObject r : table("redemptions"))
            if (s(r, "coupon_id").equals(s(coupon, "id")) && s(r, "biker_id").equals(s(b, "id")))
                return fail("You have already used this coupon.", "bikers");
        insert("redemptions", new JSONObject().put("coupon_id", s(coupon, "id")).put("biker_id", s(b, "id"))
                .put("amount", s(coupon, "amount")).put("created_at", now()));
        addToBalance(b, i(coupon, "amount"));
        return one("bikers", bikerView(b)).put("amount", s(coupon, "amount"));
    }

    JSONObject bikes() throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject b : table("bikes")) out.add(bikeView(b));
        return many("bikes", out);
    }

    JSONObject getBike(String id) throws Exception {
        JSONObject b = find("bikes", id);
        return b == null ? fail("Unknown bike.", "bikes") : one("bikes", bikeView(b));
    }

    JSONObject rentalCheck(JSONObject in) throws Exception {
        String loc = s(in, "locale");
        Integer why = rentalRefusal(find("bikers", s(in, "biker_id")), find("bikes", s(in, "bike_id")));
        if (why != null) return fail(text(why, loc), null);
        return answer("1").put("responseText", text(11, loc));
    }

    JSONObject addRental(JSONObject in) throws Exception {
        JSONObject biker = find("bikers", s(in, "biker_id")), bike = find("bikes", s(in, "bike_id"));
        Integer why = rentalRefusal(biker, bike);
        if (why != null) return fail(text(why, s(in, "locale")), null);
        JSONObject start = find("stations", s(in, "start_station_id"));
        if (start == null) start = stationAt(s(bike, "lat"), s(bike, "lng"));
        JSONObject r = insert("rentals", new JSONObject().put("biker_id", s(biker, "id")).put("bike_id", s(bike, "id"))
                .put("start_date", now()).put("start_station_id", start == null ? "" : s(start, "id"))
                .put("end_date", JSONObject.NULL).put("end_station_id", "").put("duration", "0").put("cost", "0"));
        for (JSONObject res : openReservations(s(biker, "id")))
            if (s(res, "bike_id").equals(s(bike, "id"))) endReservation(res, "used");
        bike.put("status", "2").put("reserved_by_biker_id", "");
        return one("rentals", rentalView(r));
    }

    JSONObject getRental(String id) throws Exception {
        JSONObject r = find("rentals", id);
        return r == null ? fail("Unknown rental.", "rentals") : one("rentals", rentalView(r));
    }

    JSONObject closeRental(String id, JSONObject in) throws Exception {
        JSONObject r = find("rentals", id);
        if (r == null) return fail("Unknown rental.", null);
        if (!r.isNull("end_date") && !s(r, "end_date").isEmpty()) return fail("This rental is already completed.", null);
        JSONObject station = find("stations", s(in, "end_station_id"));
        if (station == null) return fail("The bike must be returned inside a station.", null);
        LocalDateTime end = parseDate(s(in, "end_date")), begin = parseDate(s(r, "start_date"));
        if (end == null) end = LocalDateTime.now();
        long minutes = begin == null ? 0 : Math.max(0, Duration.between(begin, end).toMinutes());
        JSONObject bike = find("bikes", s(r, "bike_id"));
        int cost = cost(bike == null ? new JSONObject() : costs(bike), minutes);
        r.put("end_date", end.format(DATE)).put("end_station_id", s(station, "id"))
                .put("duration", String.valueOf(minutes)).put("cost", String.valueOf(cost));
        JSONObject biker = find("bikers", s(r, "biker_id"));
        if (biker != null) addToBalance(biker, -cost);
        if (bike != null) bike.put("status", "1").put("reserved_by_biker_id", "")
                .put("lat", s(station, "lat")).put("lng", s(station, "lng"));
        return one("rentals", rentalView(r));
    }

    JSONObject rentals(JSONObject in) throws Exception {
        String biker = s(in, "biker_id");
        boolean openOnly = s(in, "end_station_id").equals("null");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : table("rentals")) {
            boolean open = r.isNull("end_date") || s(r, "end_date").isEmpty();
            if (s(r, "biker_id").equals(biker) && (open || !openOnly)) out.add(0, rentalView(r));
        }
        return many("rentals", out).put("active_reservations", String.valueOf(openReservations(biker).size()));
    }

    JSONObject rate(JSONObject in) throws Exception {
        JSONObject r = find("rentals", s(in, "rental_id"));
        double rating = d(s(in, "rating"));
        if (r == null || r.isNull("end_date") || s(r, "end_date").isEmpty()) return fail("Unknown or open rental.", null);
        if (!(rating >= 0 && rating <= 5)) return fail("The rating must be between 0 and 5.", null);
        for (JSONObject x : table("ratings"))
            if (s(x, "rental_id").equals(s(r, "id"))) return fail("This rental is already rated.", null);
        insert("ratings", new JSONObject().put("rental_id", s(r, "id")).put("biker_id", s(r, "biker_id"))
                .put("bike_id", s(r, "bike_id")).put("rating", s(in, "rating")).put("comments", in.optString("comments", ""))
                .put("created_at", now()));
        return answer("1");
    }

    JSONObject reservationView(JSONObject r) throws Exception {
        JSONObject bike = find("bikes", s(r, "bike_id"));
        return pick(r, "id", "biker_id", "bike_id", "start_date", "end_date", "status")
                .put("bike_label", bike == null ? "" : s(bike, "label"));
    }

    JSONObject reserve(JSONObject in) throws Exception {
        String loc = s(in, "locale");
        JSONObject biker = find("bikers", s(in, "biker_id")), bike = find("bikes", s(in, "bike_id"));
        if (biker == null) return fail(text(0, loc), null);
        if (s(biker, "disabled").equals("1")) return fail(text(1, loc), null);
        if (bike == null) return fail(text(4, loc), null);
        if (!openReservations(s(biker, "id")).isEmpty()) return fail(text(10, loc), null);
        if (s(bike, "status").equals("2")) return fail(text(6, loc), null);
        if (s(bike, "status").equals("5")) return fail(text(7, loc), null);
        if (!s(bike, "status").equals("1")) return fail(text(8, loc), null);
        LocalDateTime now = LocalDateTime.now();
        JSONObject r = insert("reservations", new JSONObject().put("biker_id", s(biker, "id")).put("bike_id", s(bike, "id"))
                .put("start_date", now.format(DATE)).put("end_date", now.plusMinutes(reservationMinutes).format(DATE))
                .put("status", "open"));
        bike.put("status", "5").put("reserved_by_biker_id", s(biker, "id"));
        return one("reservations", reservationView(r)).put("error", "").put("responseText", text(12, loc));
    }

    JSONObject cancelReservation(String id) throws Exception {
        JSONObject r = find("reservations", id);
        if (r == null || !s(r, "status").equals("open")) return fail("No open reservation with this id.", null);
        endReservation(r, "cancelled");
        r.put("end_date", now());
        return answer("1");
    }

    JSONObject reservations(JSONObject in) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : openReservations(s(in, "biker_id"))) out.add(reservationView(r));
        return many("reservations", out);
    }

    JSONObject geofences() throws Exception {
        JSONArray pts = new JSONArray();
        for (JSONObject st : table("stations")) {
            JSONArray g = st.optJSONArray("geofence");
            for (int k = 0; g != null && k < g.length(); k++)
                pts.put(new JSONObject().put("station_id", s(st, "id"))
                        .put("lat", g.getJSONArray(k).getString(0)).put("lng", g.getJSONArray(k).getString(1)));
        }
        return answer(String.valueOf(pts.length())).put("geofences", pts);
    }

    JSONObject stationInfo(JSONObject in) throws Exception {
        double lat = d(s(in, "lat")), lng = d(s(in, "lng"));
        boolean located = !Double.isNaN(lat) && !Double.isNaN(lng) && !(lat == 0 && lng == 0);
        JSONObject stations = new JSONObject(), closest = new JSONObject();
        double best = Double.MAX_VALUE;
        for (JSONObject st : table("stations")) {
            int free = 0;
            for (JSONObject b : table("bikes"))
                if (s(b, "status").equals("1") && inside(st, d(s(b, "lat")), d(s(b, "lng")))) free++;
            stations.put(s(st, "id"), new JSONObject().put("station_id", s(st, "id")).put("station_label", s(st, "label"))
                    .put("available_bikes", String.valueOf(free)).put("lat", s(st, "lat")).put("lng", s(st, "lng")));
            double dl = d(s(st, "lat")) - lat, dg = (d(s(st, "lng")) - lng) * Math.cos(Math.toRadians(lat));
            if (located && dl * dl + dg * dg < best) {
                best = dl * dl + dg * dg;
                closest = new JSONObject().put("station_id", s(st, "id")).put("station_label", s(st, "label"))
                        .put("station_lat", s(st, "lat")).put("station_lng", s(st, "lng"))
                        .put("distance", String.valueOf(Math.round(Math.sqrt(best) * 111195)));
            }
        }
        return answer(String.valueOf(stations.length())).put("retunsClosest", closest.length() > 0 ? "1" : "0")
                .put("closest", closest).put("stations", stations);
    }

    JSONObject inGeofence(JSONObject in) throws Exception {
        JSONObject st = stationAt(s(in, "lat"), s(in, "lng"));
        if (st == null) return fail("Not inside a station.", null);
        return answer("1").put("station", pick(st, "id", "label", "lat", "lng"));
    }

    JSONObject log(JSONObject in) throws Exception {
        if (find("bikers", s(in, "biker_id")) == null) return fail("Unknown user.", null);
        JSONObject row = pick(in, "station_id", "biker_id", "bike_id", "message").put("created_at", now());
        return answer("1").put("id", s(insert("logs", row), "id"));
    }

    JSONObject report(JSONObject in) throws Exception {
        if (s(in, "message").isEmpty()) return fail("Empty report.", null);
        JSONObject row = pick(in, "biker_id", "email", "message").put("created_at", now());
        return answer("1").put("id", s(insert("reports", row), "id"));
    }

    JSONObject payments(JSONObject in) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : table("payments"))
            if (s(p, "biker_id").equals(s(in, "biker_id")) && (!s(in, "completed").equals("1") || s(p, "completed").equals("1")))
                out.add(0, pick(p, "id", "created_at", "order_id", "amount", "transaction_id"));
        return many("payments", out);
    }

    JSONObject newOrder(JSONObject biker, int amount) throws Exception {
        JSONObject o = insert("orders", new JSONObject().put("biker_id", s(biker, "id")).put("amount", String.valueOf(amount))
                .put("status", "pending").put("created_at", now()));
        return o.put("order_id", String.valueOf(7100000000L + i(o, "id")));
    }

    JSONObject addPayment(JSONObject in, String baseUrl) throws Exception {
        JSONObject b = find("bikers", s(in, "biker_id"));
        int amount = i(in, "amount");
        if (b == null) return fail("Unknown user.", null);
        if (amount <= 0) return fail("Invalid amount.", null);
        JSONObject o = newOrder(b, amount);
        JSONObject r = answer("1").put("order_id", s(o, "order_id")).put("amount", String.valueOf(amount));
        if (s(b, "card_3ds").equals("1")) {
            String acs = baseUrl + "/pay/acs?order=" + s(o, "order_id");
            r.put("redirectToACSForm", "<html><body onload=\"document.forms[0].submit()\">"
                    + "<form method=\"post\" action=\"" + acs + "\"></form>"
                    + "<a href=\"" + acs + "\">3-D Secure</a></body></html>");
        }
        return r;
    }

    /** Completes a pending order: records the payment, credits the balance, marks the card verified. */
    JSONObject completeOrder(JSONObject o) throws Exception {
        JSONObject b = find("bikers", s(o, "biker_id"));
        String tx = UUID.randomUUID().toString();
        o.put("status", "paid").put("transaction_id", tx);
        JSONObject p = insert("payments", new JSONObject().put("biker_id", s(o, "biker_id")).put("created_at", now())
                .put("order_id", s(o, "order_id")).put("amount", s(o, "amount")).put("transaction_id", tx).put("completed", "1"));
        addToBalance(b, i(o, "amount"));
        b.put("payment_verified", "1");
        return p;
    }

    static final String GATEWAY = "https://pay.payment-gateway.example/pay/callback/";
    static final String VENDOR = "https://bikeshare-vendor.example/?action=";

    /** The hosted payment page: answers with the gateway callback URL to redirect to. */
    String payPage(Map<String, String> q) throws Exception {
        JSONObject b = find("bikers", q.getOrDefault("customer_id", ""));
        int amount;
        try { amount = Integer.parseInt(q.getOrDefault("amount", "").trim()); } catch (NumberFormatException e) { amount = 0; }
        if (b == null || amount <= 0 || !paid) return GATEWAY + "fail";
        JSONObject order = null;
        for (JSONObject o : table("orders"))
            if (s(o, "biker_id").equals(s(b, "id")) && i(o, "amount") == amount && s(o, "status").equals("pending")) order = o;
        if (order == null) order = newOrder(b, amount);
        JSONObject p = completeOrder(order);
        return GATEWAY + "success?s=" + s(order, "order_id") + "&t=" + s(p, "transaction_id")
                + "&orderid=" + s(order, "order_id") + "&txId=" + s(p, "transaction_id");
    }

    /** The 3-D Secure (ACS) page of PaymentVivaWVActivity's form. */
    String acsPage(Map<String, String> q) throws Exception {
        JSONObject order = null;
        for (JSONObject o : table("orders")) if (s(o, "order_id").equals(q.getOrDefault("order", ""))) order = o;
        if (order == null || !s(order, "status").equals("pending") || !paid) return VENDOR + "viva_fail";
        completeOrder(order);
        return VENDOR + "viva_success";
    }

    String projectColor(String imageName) {
        for (JSONObject p : table("projects"))
            for (String k : new String[]{"logo", "invoice_logo", "white_logo"})
                if (imageName.equals("projects/" + s(p, k))) return s(p, "color");
        return null;
    }
}
