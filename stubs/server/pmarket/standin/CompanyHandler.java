/*
 * Stand-in for the pMarket company server (urlAsigned + /mobile_sp/...), written from the app's
 * callers, not from any server code. Each reply is built from the data file (see Data) and from
 * what the app sent before, in exactly the layout the app's parsers read. Lists and records end
 * with their separator because utilidades.segmentarBy drops the text after the last one. (The
 * central server's part, a licence check, is in CentralHandler and always refuses.)
 */
package pmarket.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class CompanyHandler {

    /** An order, a visit or a delivery outcome sent through send_order.php. */
    static final class Order {
        long serverId;
        String printNumber; // null for visits and deliveries, which print nothing
        String sellerCode, customerCode, operation, mobileOrder, mobileDate, comments, priority;
        List<String[]> lines; // ordered|changed|changeType|totalOrdered|totalChanged|totalNeto|totalDiscount|totalTax|totalPoints|productCode
    }

    static final class Payment {
        long serverId, value;
        String sellerCode, invoiceCode, mobilePayment, paymentDate, voucher;
    }

    private final Data data;
    private final List<Order> orders = new ArrayList<>();
    private final List<Payment> payments = new ArrayList<>();
    private final List<String[]> stockRequests = new ArrayList<>(); // sellerCode, productCode, initial, current, request
    private final List<String[]> messages = new ArrayList<>(); // sender, receiver, text
    private final Map<String, String> currentVisitDay = new HashMap<>();
    private long nextOrderId = 5001, nextPrintNumber = 1001, nextPaymentId = 9001;

    CompanyHandler(Data data) {
        this.data = data;
    }

    /** The reply for a company endpoint, or null when the endpoint is not a company one. */
    String reply(String endpoint, Map<String, String> f) {
        switch (endpoint) {
            case "login350.php": return login(f);
            case "down_customers.php": return downCustomers(f);
            case "down_productsy.php": return downProductsY(f);
            case "down_productsx.php": return downProductsX(f);
            case "down_products.php": return downProducts(f);
            case "get_providers.php": return getProviders(f);
            case "down_invoices.php": return downInvoices(f);
            case "current_route.php": return currentRoute(f);
            case "register_customer.php": return registerCustomer(f);
            case "send_order.php": return sendOrder(f);
            case "delete_order.php": return deleteOrder(f);
            case "send_payment.php": return sendPayment(f);
            case "send_request.php": return sendRequest(f);
            case "send_message.php": return sendMessage(f);
            default: return null;
        }
    }

    // ---- login and downloads ------------------------------------------------------------------

    /** loginForm: OK|code|name|captureMethod|sellerType|routes|providers|phone|options, lists ending in '*'. */
    private String login(Map<String, String> f) {
        Data.Seller s = data.sellerByPassword(v(f, "password").trim());
        if (s == null) {
            return "notValid";
        }
        StringBuilder routes = new StringBuilder(), providers = new StringBuilder(), options = new StringBuilder();
        for (String r : s.routes) {
            routes.append(r).append(',').append(data.routes.get(r)).append('*');
        }
        for (String p : s.providers) {
            providers.append(p).append(',').append(data.providers.get(p)).append('*');
        }
        for (String[] o : data.options) {
            options.append(String.join(",", o)).append('*');
        }
        return String.join("|", "OK", s.code, s.name, s.captureMethod, s.sellerType, routes, providers, s.phone, options);
    }

    /** activityCloud, customerList, deliveryList: OK*rec*...* with one 17-field record per visit day. */
    private String downCustomers(Map<String, String> f) {
        Data.Seller s = seller(f, "sellerCode");
        if (s == null) {
            return "notValid";
        }
        StringBuilder out = new StringBuilder("OK*");
        int n = 0;
        for (Data.Visit v : data.visitsOf(s)) {
            Data.Customer c = data.customers.get(v.customerCode);
            out.append(record(c.code, c.nit, c.storeName, c.manager, c.address, c.phone, c.email, c.latitude,
                    c.longitude, c.qrcode, c.captureMethod, c.priceList, v.routeCode, v.visitDay, v.orderPosition,
                    c.barrio, c.discount)).append('*');
            n++;
        }
        return n == 0 ? "none" : out.toString();
    }

    /** activityCloud, productList: OK*providers*groups*categories*product*...* (21-field products). */
    private String downProductsY(Map<String, String> f) {
        Data.Seller s = seller(f, "sellerCode");
        if (s == null) {
            return "notValid";
        }
        List<Data.Product> ps = data.productsOf(s);
        if (ps.isEmpty()) {
            return "none";
        }
        Set<String> groups = new LinkedHashSet<>(), categories = new LinkedHashSet<>();
        for (Data.Product p : ps) {
            groups.add(p.group);
            categories.add(p.category);
        }
        StringBuilder out = new StringBuilder("OK*");
        for (String p : s.providers) {
            out.append(p).append(';').append(data.providers.get(p)).append('|');
        }
        out.append('*');
        for (String g : data.groups.keySet()) {
            if (groups.contains(g)) {
                out.append(g).append(';').append(data.groups.get(g)).append('|');
            }
        }
        out.append('*');
        for (String c : data.categories.keySet()) {
            if (categories.contains(c)) {
                out.append(c).append(';').append(data.categories.get(c)).append('|');
            }
        }
        out.append('*');
        for (Data.Product p : ps) {
            out.append(record(p.code, p.provider, p.name, p.details, p.benefits, p.prices[0], p.prices[1], p.prices[2],
                    p.prices[3], p.prices[4], p.tax, p.discount, p.points, p.creationDate, p.promotion, p.recommended,
                    p.status, p.group, p.category, "" + p.stock, "" + p.initialStock)).append('*');
        }
        return out.toString();
    }

    /** productAll: OK*product*...* in the 19-field stock layout. */
    private String downProductsX(Map<String, String> f) {
        Data.Seller s = seller(f, "sellerCode");
        if (s == null) {
            return "notValid";
        }
        StringBuilder out = new StringBuilder("OK*");
        List<Data.Product> ps = data.productsOf(s);
        for (Data.Product p : ps) {
            out.append(record(p.code, p.provider, p.name, p.details, p.benefits, p.prices[0], p.prices[1], p.prices[2],
                    p.prices[3], p.prices[4], p.tax, p.discount, p.points, p.creationDate, p.promotion, p.recommended,
                    p.status, "" + p.stock, "" + p.initialStock)).append('*');
        }
        return ps.isEmpty() ? "none" : out.toString();
    }

    /** providersList: one provider's products, OK*product*...* in the 17-field layout. */
    private String downProducts(Map<String, String> f) {
        String provider = v(f, "providerCode");
        StringBuilder out = new StringBuilder("OK*");
        int n = 0;
        for (Data.Product p : data.products.values()) {
            if (p.provider.equals(provider)) {
                out.append(record(p.code, p.provider, p.name, p.details, p.prices[0], p.prices[1], p.prices[2],
                        p.prices[3], p.prices[4], p.tax, p.discount, p.points, p.creationDate, p.promotion,
                        p.recommended, p.status, "" + p.stock)).append('*');
                n++;
            }
        }
        return n == 0 ? "none" : out.toString();
    }

    /** providersList: OK*code|name|productCount*...* (the app appends the last '|' itself). */
    private String getProviders(Map<String, String> f) {
        Data.Seller s = seller(f, "id_Sellers");
        if (s == null) {
            return "notValid";
        }
        StringBuilder out = new StringBuilder("OK*");
        for (String p : s.providers) {
            int count = 0;
            for (Data.Product product : data.products.values()) {
                count += product.provider.equals(p) ? 1 : 0;
            }
            out.append(p).append('|').append(data.providers.get(p)).append('|').append(count).append('*');
        }
        return s.providers.isEmpty() ? "none" : out.toString();
    }

    /** activityCloud, invoicesAll, invoicesList: open invoices of the seller's customers, current balances. */
    private String downInvoices(Map<String, String> f) {
        Data.Seller s = seller(f, "sellerCode");
        if (s == null) {
            return "notValid";
        }
        Set<String> customers = new LinkedHashSet<>();
        for (Data.Visit v : data.visitsOf(s)) {
            customers.add(v.customerCode);
        }
        StringBuilder out = new StringBuilder("OK*");
        int n = 0;
        for (Data.Invoice i : data.invoices.values()) {
            if (customers.contains(i.customerCode) && i.balance > 0) {
                out.append(record(i.code, i.customerCode, i.startDate, i.dueDate, "" + i.value, "" + i.balance,
                        i.discount)).append('*');
                n++;
            }
        }
        return n == 0 ? "none" : out.toString();
    }

    /** activityMain, activityMainDelivery: the visit day the seller chose; only "<!" is read. */
    private String currentRoute(Map<String, String> f) {
        Data.Seller s = seller(f, "sellerCode");
        if (s == null) {
            return "notValid";
        }
        currentVisitDay.put(s.code, v(f, "visitDay"));
        return "OK";
    }

    // ---- customers ----------------------------------------------------------------------------

    /** newCustomer (verify, modify) and visitDayForm (save). */
    private String registerCustomer(Map<String, String> f) {
        String operation = v(f, "operation");
        String nit = clean(v(f, "identification"));
        if (operation.equals("verify")) { // ENABLED: the nit is free and the customer may be created
            return nit.isEmpty() ? "notValid" : data.customerByNit(nit) == null ? "ENABLED" : "DISABLED";
        }
        if (seller(f, "sellerCode") == null || nit.isEmpty()) {
            return "notValid";
        }
        Data.Customer existing = data.customerByNit(nit);
        if (operation.equals("save")) {
            if (existing != null) {
                return "DUPLICATED";
            }
            Set<String> days = new LinkedHashSet<>(); // the app may repeat a day after a retry
            for (String day : v(f, "days").split(",")) {
                if (!clean(day).isEmpty()) {
                    days.add(clean(day));
                }
            }
            if (days.isEmpty()) {
                return "notValid";
            }
            Data.Customer c = new Data.Customer();
            c.code = data.nextCustomerCode();
            c.qrcode = "";
            c.captureMethod = "1";
            c.priceList = "1";
            c.discount = "0";
            fill(c, f);
            data.customers.put(c.code, c);
            String route = clean(v(f, "routeCode"));
            for (String day : days) {
                Data.Visit visit = new Data.Visit();
                visit.customerCode = c.code;
                visit.routeCode = !route.isEmpty() || !day.contains(" - ") ? route : day.substring(0, day.indexOf(" - "));
                visit.visitDay = day.contains(" - ") ? day : route + " - " + day;
                visit.orderPosition = String.valueOf(integer(v(f, "orderPosition"), 10));
                data.visits.add(visit);
            }
            return "OK|" + c.code;
        }
        if (operation.equals("modify")) {
            Data.Customer c = data.customers.get(v(f, "customerCode"));
            if (c == null) {
                return "notValid";
            }
            if (existing != null && existing != c) {
                return "DUPLICATED";
            }
            fill(c, f);
            return "OK";
        }
        return "notValid";
    }

    private static void fill(Data.Customer c, Map<String, String> f) {
        c.nit = clean(v(f, "identification"));
        c.storeName = clean(v(f, "name"));
        c.manager = clean(v(f, "manager"));
        c.address = clean(v(f, "address"));
        c.barrio = clean(v(f, "barrio"));
        c.phone = clean(v(f, "phoneNumber"));
        c.email = clean(v(f, "email"));
        c.latitude = coordinate(v(f, "latitude"), c.latitude);
        c.longitude = coordinate(v(f, "longitude"), c.longitude);
    }

    /** The app sends its params' position, "0" until a fix is known: that keeps a known one. */
    private static String coordinate(String sent, String known) {
        String value = clean(sent);
        return (value.isEmpty() || number(value) == 0) && known != null ? known : value.isEmpty() ? "0" : value;
    }

    // ---- orders -------------------------------------------------------------------------------

    /**
     * New orders (carList, SenderService, ordersList), visits and deliveries (notBilling,
     * deliveryCustomer), and operationMode modify (carList) or verify (postOrderList).
     */
    private String sendOrder(Map<String, String> f) {
        String mode = v(f, "operationMode");
        if (mode.equals("verify")) { // postOrderList compares with equals("OK")
            return order(v(f, "idOrder")) != null ? "OK" : "notValid";
        }
        if (mode.equals("modify")) {
            Order o = order(v(f, "idOrder"));
            List<String[]> lines = lines(v(f, "content"), 10);
            if (o == null || lines.isEmpty()) {
                return "notValid";
            }
            stock(o.lines, +1);
            o.lines = lines;
            stock(o.lines, -1);
            return "OK";
        }
        Data.Seller s = seller(f, "sellerCode");
        String mobileOrder = v(f, "mobileOrder"), operation = v(f, "operation");
        boolean visit = Arrays.asList("3", "4", "8", "9").contains(operation);
        List<String[]> lines = lines(v(f, "content"), 10);
        if (s == null || mobileOrder.isEmpty() || v(f, "customerCode").isEmpty() || (!visit && lines.isEmpty())) {
            return "notValid";
        }
        for (Order o : orders) { // a resent order (ordersList, SenderService) keeps its first ids
            if (o.sellerCode.equals(s.code) && o.mobileOrder.equals(mobileOrder) && o.mobileDate.equals(v(f, "mobileDate"))
                    && o.customerCode.equals(v(f, "customerCode"))) {
                return orderReply(o);
            }
        }
        Order o = new Order();
        o.serverId = nextOrderId++;
        o.printNumber = visit ? null : String.valueOf(nextPrintNumber++);
        o.sellerCode = s.code;
        o.customerCode = v(f, "customerCode");
        o.operation = operation;
        o.mobileOrder = mobileOrder;
        o.mobileDate = v(f, "mobileDate");
        o.comments = v(f, "comments"); // operation 4 and 9: tray counts "largeIn|largeOut|smallIn|smallOut"
        o.priority = v(f, "priority");
        o.lines = lines;
        stock(o.lines, -1);
        orders.add(o);
        return orderReply(o);
    }

    /** OK|mobileOrder|serverId|printNumber for sales; OK|mobileOrder|serverId for visits and deliveries. */
    private static String orderReply(Order o) {
        return "OK|" + o.mobileOrder + "|" + o.serverId + (o.printNumber == null ? "" : "|" + o.printNumber);
    }

    /** postOrderList: removes the order with that server id. */
    private String deleteOrder(Map<String, String> f) {
        Order o = order(v(f, "idOrder"));
        if (o == null) {
            return "notValid";
        }
        stock(o.lines, +1);
        orders.remove(o);
        return "OK";
    }

    private Order order(String serverId) {
        for (Order o : orders) {
            if (String.valueOf(o.serverId).equals(serverId)) {
                return o;
            }
        }
        return null;
    }

    /** Moves each line's ordered quantity out of (sign -1) or back into (+1) the product's stock. */
    private void stock(List<String[]> lines, int sign) {
        for (String[] line : lines) {
            Data.Product p = data.products.get(line[9]);
            if (p != null) {
                p.stock += sign * Math.round(number(line[0]));
            }
        }
    }

    // ---- payments, stock requests, messages ---------------------------------------------------

    /** invoicesList: records the payment and lowers the invoice's balance; OK|mobilePayment|serverId. */
    private String sendPayment(Map<String, String> f) {
        Data.Seller s = seller(f, "sellerCode");
        Data.Invoice i = data.invoices.get(v(f, "invoiceCode"));
        String mobilePayment = v(f, "mobilePayment");
        long value = Math.round(number(v(f, "value")));
        if (s == null || i == null || mobilePayment.isEmpty() || value <= 0) {
            return "notValid";
        }
        for (Payment p : payments) { // the same payment sent twice lowers the balance once
            if (p.sellerCode.equals(s.code) && p.mobilePayment.equals(mobilePayment)
                    && p.paymentDate.equals(v(f, "paymentDate")) && p.invoiceCode.equals(i.code)) {
                return "OK|" + mobilePayment + "|" + p.serverId;
            }
        }
        Payment p = new Payment();
        p.serverId = nextPaymentId++;
        p.value = value;
        p.sellerCode = s.code;
        p.invoiceCode = i.code;
        p.mobilePayment = mobilePayment;
        p.paymentDate = v(f, "paymentDate");
        p.voucher = v(f, "voucher");
        payments.add(p);
        i.balance = Math.max(0, i.balance - value);
        return "OK|" + mobilePayment + "|" + p.serverId;
    }

    /** carRequest: keeps the re-stock lines productCode|initial|current|request; only "OK" is read. */
    private String sendRequest(Map<String, String> f) {
        Data.Seller s = seller(f, "sellerCode");
        List<String[]> lines = lines(v(f, "content"), 4);
        if (s == null || lines.isEmpty()) {
            return "notValid";
        }
        for (String[] line : lines) {
            stockRequests.add(new String[] {s.code, line[0], line[1], line[2], line[3]});
        }
        return "OK";
    }

    /** messageInbox: keeps the message with its sender (the seller) and receiver. */
    private String sendMessage(Map<String, String> f) {
        Data.Seller s = seller(f, "sellerCode");
        String text = v(f, "message");
        if (s == null || text.trim().isEmpty()) {
            return "notValid";
        }
        messages.add(new String[] {s.code, v(f, "receiverCode"), text});
        return "OK";
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** A form value; absent or the text "null" (how the app sends a null) gives "". */
    private static String v(Map<String, String> f, String name) {
        String value = f.get(name);
        return value == null || value.equals("null") ? "" : value;
    }

    private Data.Seller seller(Map<String, String> f, String field) {
        return data.sellers.get(v(f, field));
    }

    /** Keeps the reply separators and line breaks out of a stored value. */
    private static String clean(String s) {
        return s.replaceAll("[|*;\\r\\n]", " ").trim();
    }

    /** Each field followed by '|', as the app's segmentarBy needs for the last one. */
    private static String record(String... fields) {
        StringBuilder out = new StringBuilder();
        for (String field : fields) {
            out.append(field == null ? "" : clean(field)).append('|');
        }
        return out.toString();
    }

    /** Records separated by ';', fields by '|'; records with fewer than n fields are skipped. */
    private static List<String[]> lines(String content, int n) {
        List<String[]> out = new ArrayList<>();
        for (String rec : content.split(";")) {
            String[] fields = rec.trim().split("\\|", -1);
            if (fields.length >= n && !fields[n - 1].trim().isEmpty()) {
                for (int k = 0; k < fields.length; k++) {
                    fields[k] = fields[k].trim();
                }
                out.add(fields);
            }
        }
        return out;
    }

    /** A number as the app sends it (SQLite's "%g" text, e.g. "2", "3949.58", "1.5e+06"); 0 if none. */
    private static double number(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int integer(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
