/*
 * Stand-in for the pMarket company and central servers, written from the app's callers (not from
 * any server code). This class holds the company server's data: it reads the plain data file
 * stubs/server/standin-data.txt (format described at the top of that file) and keeps the state
 * that the app's requests change. The central part (a licence check) needs no data: it always
 * refuses.
 */
package pmarket.standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Data {

    static final List<String> DAYS = Arrays.asList("Lunes", "Martes", "Miercoles", "Jueves", "Viernes", "Sabado", "Domingo");

    static final class Seller {
        String code, password, name, captureMethod, sellerType, phone;
        List<String> routes, providers;
    }

    static final class Customer {
        String code, nit, storeName, manager, address, barrio, phone, email, latitude, longitude, qrcode,
                captureMethod, priceList, discount;
    }

    static final class Visit {
        String customerCode, routeCode, visitDay, orderPosition;
    }

    static final class Product {
        String code, provider, name, details, benefits, tax, discount, points, creationDate, promotion,
                recommended, status, group, category;
        String[] prices;
        long stock, initialStock;
    }

    static final class Invoice {
        String code, customerCode, startDate, dueDate, discount;
        long value, balance;
    }

    final List<String[]> options = new ArrayList<>();
    final Map<String, String> routes = new LinkedHashMap<>();
    final Map<String, String> providers = new LinkedHashMap<>();
    final Map<String, String> groups = new LinkedHashMap<>();
    final Map<String, String> categories = new LinkedHashMap<>();
    final Map<String, Seller> sellers = new LinkedHashMap<>();
    final Map<String, Customer> customers = new LinkedHashMap<>();
    final List<Visit> visits = new ArrayList<>();
    final Map<String, Product> products = new LinkedHashMap<>();
    final Map<String, Invoice> invoices = new LinkedHashMap<>();

    static Data load(Path file) {
        List<String> lines;
        try {
            lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("stand-in data file not readable: " + file.toAbsolutePath(), e);
        }
        Data d = new Data();
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n).trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            try {
                d.add(line.split("\\|", -1));
            } catch (RuntimeException e) {
                throw new IllegalStateException(file + ":" + (n + 1) + ": " + e.getMessage(), e);
            }
        }
        d.check();
        return d;
    }

    private void add(String[] f) {
        for (String v : f) {
            if (v.indexOf('*') >= 0 || v.indexOf(',') >= 0 || v.indexOf(';') >= 0) {
                throw new IllegalArgumentException("a value holds a reply separator: " + v);
            }
        }
        switch (f[0]) {
            case "option":
                need(f, 5);
                options.add(Arrays.copyOfRange(f, 1, 5));
                break;
            case "route":
                need(f, 3);
                routes.put(f[1], f[2]);
                break;
            case "provider":
                need(f, 3);
                providers.put(f[1], f[2]);
                break;
            case "group":
                need(f, 3);
                groups.put(String.valueOf(Integer.parseInt(f[1])), f[2]);
                break;
            case "category":
                need(f, 3);
                categories.put(String.valueOf(Integer.parseInt(f[1])), f[2]);
                break;
            case "seller": {
                need(f, 9);
                Seller s = new Seller();
                s.code = f[1];
                s.password = f[2];
                s.name = f[3];
                s.captureMethod = f[4];
                s.sellerType = f[5];
                s.phone = f[6];
                s.routes = words(f[7]);
                s.providers = words(f[8]);
                if (s.name.trim().split(" +").length < 3) {
                    throw new IllegalArgumentException("a seller name needs 3 words: " + s.name);
                }
                sellers.put(s.code, s);
                break;
            }
            case "customer": {
                need(f, 15);
                Customer c = new Customer();
                c.code = f[1];
                c.nit = f[2];
                c.storeName = f[3];
                c.manager = f[4];
                c.address = f[5];
                c.barrio = f[6];
                c.phone = f[7];
                c.email = f[8];
                c.latitude = f[9].isEmpty() ? "0" : f[9];
                c.longitude = f[10].isEmpty() ? "0" : f[10];
                c.qrcode = f[11];
                c.captureMethod = f[12];
                c.priceList = f[13];
                c.discount = f[14].isEmpty() ? "0" : f[14];
                int list = Integer.parseInt(c.priceList);
                if (list < 1 || list > 5) {
                    throw new IllegalArgumentException("price list must be 1 to 5: " + c.priceList);
                }
                Double.parseDouble(c.discount);
                customers.put(c.code, c);
                break;
            }
            case "visit": {
                need(f, 5);
                Visit v = new Visit();
                v.customerCode = f[1];
                v.routeCode = f[2];
                v.visitDay = f[2] + " - " + f[3];
                v.orderPosition = String.valueOf(Integer.parseInt(f[4]));
                if (!DAYS.contains(f[3])) {
                    throw new IllegalArgumentException("unknown day " + f[3] + ", use one of " + DAYS);
                }
                visits.add(v);
                break;
            }
            case "product": {
                need(f, 22);
                Product p = new Product();
                p.code = f[1];
                p.provider = f[2];
                p.name = f[3];
                p.details = f[4];
                p.benefits = f[5];
                p.prices = Arrays.copyOfRange(f, 6, 11);
                p.tax = f[11];
                p.discount = f[12];
                p.points = f[13];
                p.creationDate = date(f[14]);
                p.promotion = f[15];
                p.recommended = f[16];
                p.status = f[17];
                p.group = String.valueOf(Integer.parseInt(f[18]));
                p.category = String.valueOf(Integer.parseInt(f[19]));
                p.stock = Long.parseLong(f[20]);
                p.initialStock = Long.parseLong(f[21]);
                for (String price : p.prices) {
                    Double.parseDouble(price);
                }
                products.put(p.code, p);
                break;
            }
            case "invoice": {
                need(f, 8);
                Invoice i = new Invoice();
                i.code = f[1];
                i.customerCode = f[2];
                i.startDate = date(f[3]);
                i.dueDate = date(f[4]);
                i.value = Long.parseLong(f[5]);
                i.balance = Long.parseLong(f[6]);
                i.discount = String.valueOf(Long.parseLong(f[7]));
                if (i.balance >= 1000000 || i.value >= 1000000) {
                    throw new IllegalArgumentException("invoice amounts must stay below 1000000");
                }
                invoices.put(i.code, i);
                break;
            }
            default:
                throw new IllegalArgumentException("unknown kind " + f[0]);
        }
    }

    /** Cross-record checks: every code a record names must exist. */
    private void check() {
        List<String> passwords = new ArrayList<>();
        for (Seller s : sellers.values()) {
            if (passwords.contains(s.password)) {
                throw new IllegalStateException("two sellers share the password " + s.password);
            }
            passwords.add(s.password);
            for (String r : s.routes) {
                known(routes, r, "route");
            }
            for (String p : s.providers) {
                known(providers, p, "provider");
            }
        }
        for (Visit v : visits) {
            known(customers, v.customerCode, "customer");
            known(routes, v.routeCode, "route");
        }
        for (Product p : products.values()) {
            known(providers, p.provider, "provider");
            known(groups, p.group, "group");
            known(categories, p.category, "category");
        }
        for (Invoice i : invoices.values()) {
            known(customers, i.customerCode, "customer");
        }
    }

    private static void known(Map<String, ?> map, String code, String what) {
        if (!map.containsKey(code)) {
            throw new IllegalStateException("stand-in data names an unknown " + what + ": " + code);
        }
    }

    private static void need(String[] f, int n) {
        if (f.length != n) {
            throw new IllegalArgumentException(f[0] + " needs " + (n - 1) + " fields, has " + (f.length - 1));
        }
    }

    private static List<String> words(String s) {
        return s.trim().isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(s.trim().split(" +")));
    }

    /** yyyy-MM-dd as written, or today, today+N, today-N. */
    static String date(String s) {
        if (!s.startsWith("today")) {
            return s;
        }
        String rest = s.substring(5);
        int days = rest.isEmpty() ? 0 : Integer.parseInt(rest.startsWith("+") ? rest.substring(1) : rest);
        return LocalDate.now().plusDays(days).toString();
    }

    Seller sellerByPassword(String password) {
        for (Seller s : sellers.values()) {
            if (s.password.equals(password)) {
                return s;
            }
        }
        return null;
    }

    /** The seller's visits: those on the seller's routes, in data order. */
    List<Visit> visitsOf(Seller s) {
        List<Visit> out = new ArrayList<>();
        for (Visit v : visits) {
            if (s.routes.contains(v.routeCode)) {
                out.add(v);
            }
        }
        return out;
    }

    /** Products of the seller's providers, in data order. */
    List<Product> productsOf(Seller s) {
        List<Product> out = new ArrayList<>();
        for (Product p : products.values()) {
            if (s.providers.contains(p.provider)) {
                out.add(p);
            }
        }
        return out;
    }

    Customer customerByNit(String nit) {
        for (Customer c : customers.values()) {
            if (c.nit.equalsIgnoreCase(nit)) {
                return c;
            }
        }
        return null;
    }

    String nextCustomerCode() {
        long max = 1000;
        for (String code : customers.keySet()) {
            try {
                max = Math.max(max, Long.parseLong(code));
            } catch (NumberFormatException e) {
                // non-numeric codes do not take part in the numbering
            }
        }
        return String.valueOf(max + 1);
    }
}
