/*
 * Stand-in for the library's web sites, which cannot be reached here: the catalogue and account
 * pages, the login page, the cover image search with its images and the library photos, and the
 * push server's registration pages. It keeps a few accounts with loans and reservations and a small
 * catalogue held in several libraries, answers from that state, and writes its pages in the shapes
 * that HttpsService reads. Point the app at it with -Dcatalogue.origin=http://127.0.0.1:PORT.
 * Run it alone with: java -cp target/classes catalogue.CatalogueServer [port]
 */
package catalogue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class CatalogueServer {

    static final int SEARCH_PAGE_SIZE = 2;
    static final int HOLDINGS_PAGE_SIZE = 3;
    static final int RENEWAL_LIMIT = 5;
    static final String READY = "預約架上待領";
    static final String[][] LIBRARIES = { { "CEN", "Central Library" }, { "KLN", "Kowloon Public Library" },
            { "STN", "Sha Tin Public Library" } };

    static class Item {
        final String id, title, author, publisher, year, series, subject, isbn;
        final List<String[]> holdings = new ArrayList<>();
        int requests;

        Item(String id, String title, String author, String publisher, String year, String series, String subject, String isbn) {
            this.id = id;
            this.title = title;
            this.author = author;
            this.publisher = publisher;
            this.year = year;
            this.series = series;
            this.subject = subject;
            this.isbn = isbn;
        }

        Item held(String code, String callNo, String status) {
            holdings.add(new String[] { code, callNo, status });
            return this;
        }
    }

    static class Loan {
        final String barcode;
        final Item item;
        LocalDate due;
        int renewals;

        Loan(String barcode, Item item, LocalDate due, int renewals) {
            this.barcode = barcode;
            this.item = item;
            this.due = due;
            this.renewals = renewals;
        }
    }

    static class Reservation {
        final String id;
        final Item item;
        final LocalDate reserved;
        final String pickup;
        final String status;
        final int waitNo;

        Reservation(String id, Item item, LocalDate reserved, String pickup, String status, int waitNo) {
            this.id = id;
            this.item = item;
            this.reserved = reserved;
            this.pickup = pickup;
            this.status = status;
            this.waitNo = waitNo;
        }
    }

    static class Account {
        final String card, password;
        final List<Loan> loans = new ArrayList<>();
        final List<Reservation> reservations = new ArrayList<>();

        Account(String card, String password) {
            this.card = card;
            this.password = password;
        }
    }

    final Map<String, Item> items = new LinkedHashMap<>();
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Account> sessions = new ConcurrentHashMap<>();
    /** Registration ids the push server holds. */
    public final Set<String> pushRegistrations = new LinkedHashSet<>();
    /** While set, the account pages answer that the catalogue is under maintenance. */
    public volatile boolean maintenance;
    private HttpServer server;
    private int reservationCount;

    public CatalogueServer() {
        LocalDate today = LocalDate.now();
        add(new Item("chamo:1", "Java 程式設計入門", "陳大文", "天地圖書", "2019", "電腦叢書", "Java (Computer program language)",
                "9789620001234").held("CEN", "005.133 CHE", "可供借閱").held("KLN", "005.133 CHE", "借出")
                .held("STN", "005.133 CHE", "可供借閱").held("CEN", "005.133 CHE c.2", "借出").held("KLN", "005.133 CHE c.2", "可供借閱"));
        add(new Item("chamo:2", "Learning Android", "Marko Gargenta", "O'Reilly", "2014", "Animal guides", "Android (Electronic resource)",
                "9781449319236").held("CEN", "005.3 GAR", "可供借閱").held("STN", "005.3 GAR", "借出"));
        add(new Item("chamo:3", "Hong Kong History", "John Carroll", "Rowman", "2007", "Asian history", "Hong Kong (China) -- History",
                "9780742534223").held("KLN", "951.25 CAR", "可供借閱"));
        add(new Item("chamo:4", "Android Programming", "Bill Phillips", "Big Nerd Ranch", "2017", "Big Nerd Ranch guides",
                "Android (Electronic resource)", "9780134706054").held("CEN", "005.3 PHI", "借出").held("KLN", "005.3 PHI", "可供借閱"));
        add(new Item("chamo:5", "The Hobbit", "J. R. R. Tolkien", "HarperCollins", "1995", "Middle-earth", "Fantasy fiction",
                "9780261102217").held("STN", "823.912 TOL", "可供借閱"));
        add(new Item("chamo:6", "Android Cookbook", "Ian Darwin", "O'Reilly", "2017", "Animal guides", "Android (Electronic resource)",
                "9781449374433").held("STN", "005.3 DAR", "可供借閱"));

        Account first = new Account("A1234567", "secret1");
        first.loans.add(new Loan("B0001", items.get("chamo:1"), today.plusDays(3), 0));
        first.loans.add(new Loan("B0002", items.get("chamo:5"), today.plusDays(10), RENEWAL_LIMIT));
        first.loans.add(new Loan("B0003", items.get("chamo:3"), today.minusDays(2), 1));
        first.reservations.add(new Reservation("R1", items.get("chamo:4"), today.minusDays(5), "Central Library", "等候中", 2));
        first.reservations.add(new Reservation("R2", items.get("chamo:2"), today.minusDays(9), "Sha Tin Public Library", READY, 0));
        reservationCount = 2;
        accounts.put(first.card, first);
        Account second = new Account("B7654321", "secret2");
        accounts.put(second.card, second);
        Account third = new Account("C2468024", "secret3");
        third.loans.add(new Loan("B0004", items.get("chamo:6"), today, 0));
        accounts.put(third.card, third);
    }

    private void add(Item item) {
        items.put(item.id, item);
    }

    /** Starts serving on the given port (0 picks a free one) and returns the origin to point the app at. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        String origin = new CatalogueServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Catalogue stand-in at " + origin);
    }

    // ---------------------------------------------------------------- requests

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, List<String>> params = params(exchange);
            synchronized (this) {
                if (path.endsWith("PatronAccountPage") && maintenance) {
                    send(exchange, 200, page("<p>系統維修中</p>"));
                } else if (path.endsWith("PatronAccountPage")) {
                    Account account = session(exchange);
                    if ("mobile".equals(first(params, "theme"))) {
                        send(exchange, 200, account == null ? loginLinkPage() : accountPage(account));
                    } else {
                        send(exchange, 200, account == null ? loginLinkPage()
                                : page("<h1>帳戶摘要</h1><a href=\"/lost-card\">報失圖書證</a>"));
                    }
                } else if (path.equals("/en/login.html")) {
                    send(exchange, 200, page("<form method=\"post\" action=\"/en/login\"><input type=\"text\" name=\"USER\" value=\"\"/>"
                            + "<input type=\"password\" name=\"PASSWORD\" value=\"\"/><input type=\"submit\" value=\"Login\"/></form>"));
                } else if (path.equals("/en/login")) {
                    login(exchange, first(params, "USER"), first(params, "PASSWORD"));
                } else if (path.equals("/wicket/renew")) {
                    send(exchange, 200, renew(session(exchange), params.getOrDefault("renewalCheckboxGroup", List.of())));
                } else if (path.equals("/wicket/cancel")) {
                    send(exchange, 200, cancel(session(exchange), params));
                } else if (path.equals("/search/query")) {
                    send(exchange, 200, "mobile".equals(first(params, "theme")) ? search(params) : page("<p>Unknown theme</p>"));
                } else if (path.equals("/lib/item") && items.containsKey(first(params, "id"))) {
                    String hpage = first(params, "hpage");
                    send(exchange, 200, itemPage(items.get(first(params, "id")), hpage == null ? 1 : Integer.parseInt(hpage)));
                } else if (path.equals("/lib/request") && items.containsKey(first(params, "id"))) {
                    send(exchange, 200, page("<h1>預約</h1><form method=\"post\" action=\"/lib/request/place?id=" + first(params, "id")
                            + "\"><select name=\"pickupLocation\"></select><input type=\"submit\" name=\"save\" value=\"繼續\"/></form>"));
                } else if (path.equals("/lib/request/place") && items.containsKey(first(params, "id"))) {
                    send(exchange, 200, reserve(session(exchange), items.get(first(params, "id")), first(params, "pickupLocation")));
                } else if (path.equals("/customsearch/v1")) {
                    // Only the q parameter is read here. The Custom Search JSON API also requires
                    // key and cx and answers with an error when they are missing, which this stub
                    // never does.
                    sendBytes(exchange, "application/json", imageSearch(first(params, "q")).getBytes(StandardCharsets.UTF_8));
                } else if (path.startsWith("/covers/") || path.startsWith("/photos/")) {
                    sendBytes(exchange, "image/jpeg", image(path));
                } else if (path.equals("/la_write.php")) {
                    pushRegistrations.add(first(params, "regid"));
                    send(exchange, 200, "OK");
                } else if (path.equals("/la_delete.php")) {
                    pushRegistrations.remove(first(params, "regid"));
                    send(exchange, 200, "OK");
                } else {
                    send(exchange, 404, page("Not found"));
                }
            }
        } catch (RuntimeException e) {
            send(exchange, 500, page("Error: " + e));
        }
    }

    private static Map<String, List<String>> params(HttpExchange exchange) throws IOException {
        Map<String, List<String>> params = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getRawQuery();
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            String name = decode(eq < 0 ? part : part.substring(0, eq));
            params.computeIfAbsent(name, k -> new ArrayList<>()).add(eq < 0 ? "" : decode(part.substring(eq + 1)));
        }
        return params;
    }

    private static String first(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null ? null : values.get(0);
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private Account session(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("SESSION") && sessions.containsKey(pair[1])) {
                    return sessions.get(pair[1]);
                }
            }
        }
        return null;
    }

    private void login(HttpExchange exchange, String user, String password) throws IOException {
        Account account = user == null ? null : accounts.get(user);
        if (account != null && account.password.equals(password)) {
            String token = UUID.randomUUID().toString();
            sessions.put(token, account);
            exchange.getResponseHeaders().add("Set-Cookie", "SESSION=" + token + "; Path=/");
            send(exchange, 200, page("<p>登入成功</p>"));
        } else {
            send(exchange, 200, loginLinkPage());
        }
    }

    private static void send(HttpExchange exchange, int status, String html) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void sendBytes(HttpExchange exchange, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---------------------------------------------------------------- pages

    private static String page(String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>Library</title></head><body>" + body + "</body></html>";
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String loginLinkPage() {
        return page("<p>請先登入</p><a href=\"https://www.hkpl.gov.hk/en/login.html\">登入</a>");
    }

    private static String libraryName(String code) {
        for (String[] library : LIBRARIES) {
            if (library[0].equals(code)) {
                return library[1];
            }
        }
        return code;
    }

    private String accountPage(Account account) {
        StringBuilder html = new StringBuilder("<h1>我的帳戶</h1><div id=\"loans\">");
        if (account.loans.isEmpty()) {
            html.append("<p>沒有借出項目</p>");
        } else {
            html.append("<h2>借出項目</h2><form action=\"/wicket/renew?f=r\" method=\"post\"><table class=\"checkout\"><tbody>");
            for (Loan loan : account.loans) {
                String choice = loan.renewals < RENEWAL_LIMIT
                        ? "<input type=\"checkbox\" name=\"renewalCheckboxGroup\" value=\"R_" + loan.barcode + "\"/>"
                        : "續借次數已達上限";
                html.append("<tr><td><div>").append(choice).append("</div></td><td><div><a href=\"/lib/item?id=")
                        .append(loan.item.id).append("\">").append(esc(loan.item.title)).append("</a></div></td><td><div>")
                        .append(loan.barcode).append("</div></td><td><div>").append(loan.due).append("</div></td><td><div>")
                        .append(loan.renewals).append("</div></td></tr>");
            }
            html.append("</tbody></table></form>");
        }
        html.append("</div><div id=\"reservations\">");
        if (account.reservations.isEmpty()) {
            html.append("<p>沒有預約項目</p>");
        }
        html.append("<form action=\"/wicket/cancel?f=c\"><div id=\"tabContents-4\"><table><tbody>");
        for (Reservation r : account.reservations) {
            String cancel = READY.equals(r.status) ? ""
                    : "<input type=\"submit\" name=\"cancel_" + r.id + "\" value=\"取消\"/>";
            html.append("<tr><td><a href=\"/lib/item?id=").append(r.item.id).append("\" dir=\"ltr\">").append(esc(r.item.title))
                    .append("</a></td><td>").append(r.id).append("</td><td>").append(r.reserved).append("</td><td>")
                    .append(r.reserved.plusDays(30)).append("</td><td>").append(esc(r.pickup)).append("</td><td>").append(r.status)
                    .append("</td><td>").append(r.waitNo).append("</td><td></td><td></td><td class=\"buttonColumn\">").append(cancel)
                    .append("</td></tr>");
        }
        return page(html.append("</tbody></table></div></form></div>").toString());
    }

    private String renew(Account account, List<String> choices) {
        if (account == null) {
            return loginLinkPage();
        }
        int renewed = 0;
        for (Loan loan : account.loans) {
            if (choices.contains("R_" + loan.barcode) && loan.renewals < RENEWAL_LIMIT) {
                loan.due = loan.due.plusDays(14);
                loan.renewals++;
                renewed++;
            }
        }
        return page("<div id=\"main\"><h1>續借結果</h1><h2>已續借 " + renewed + " 項 (共 " + choices.size() + " 項)</h2></div>");
    }

    private String cancel(Account account, Map<String, List<String>> params) {
        if (account == null) {
            return loginLinkPage();
        }
        for (String name : params.keySet()) {
            if (name.startsWith("cancel_")) {
                String id = name.substring("cancel_".length());
                if (account.reservations.removeIf(r -> r.id.equals(id) && !READY.equals(r.status))) {
                    return page("<span>參考編號：" + id + "</span><span class=\"mainFeedbackPanelINFO\">預約已取消</span>");
                }
            }
        }
        return page("<span class=\"mainFeedbackPanelERROR\">未能取消預約</span>");
    }

    private String reserve(Account account, Item item, String pickup) {
        if (account == null) {
            return page("<span class=\"mainFeedbackPanelERROR\">請先登入</span>");
        }
        item.requests++;
        reservationCount++;
        account.reservations.add(new Reservation("R" + reservationCount, item, LocalDate.now(), libraryName(pickup), "等候中", item.requests));
        return page("<span class=\"mainFeedbackPanelINFO\">預約成功：" + esc(item.title) + "，取書地點：" + esc(libraryName(pickup)) + "</span>");
    }

    private String search(Map<String, List<String>> params) {
        String field = first(params, "field_1");
        String term = first(params, "term_1") == null ? "" : first(params, "term_1").toLowerCase();
        boolean phrase = "PHRASE".equals(first(params, "match_1"));
        List<String> libraries = new ArrayList<>();
        for (String code : params.getOrDefault("filter_loc", List.of())) {
            libraries.add(code.trim());
        }
        List<Item> found = new ArrayList<>();
        for (Item item : items.values()) {
            String text = ("a".equals(field) ? item.author : "isbn".equals(field) ? item.isbn : "s".equals(field) ? item.series : item.title)
                    .toLowerCase();
            boolean matches = phrase ? text.contains(term) : List.of(term.split("\\s+")).stream().allMatch(text::contains);
            boolean held = libraries.isEmpty() || item.holdings.stream().anyMatch(h -> libraries.contains(h[0]));
            if (matches && held) {
                found.add(item);
            }
        }
        String sort = first(params, "sort");
        if ("title".equals(sort)) {
            found.sort(Comparator.comparing(i -> i.title));
        } else if ("date".equals(sort)) {
            found.sort(Comparator.comparing((Item i) -> i.year).reversed());
        }
        if (found.isEmpty()) {
            return page("<p>沒有符合的檢索結果</p>");
        }
        int pageNo = first(params, "page") == null ? 1 : Integer.parseInt(first(params, "page"));
        int from = (pageNo - 1) * SEARCH_PAGE_SIZE;
        StringBuilder html = new StringBuilder("<p>結果總數：" + found.size() + " 項</p><ul class=\"records\">");
        for (int i = from; i < Math.min(found.size(), from + SEARCH_PAGE_SIZE); i++) {
            Item item = found.get(i);
            html.append(i == from ? "<li class=\"record\">" : "</li><li class=\"record\">")
                    .append("<div class=\"recordImage\"><img src=\"/covers/").append(item.isbn).append(".jpg\" alt=\"\"/></div>")
                    .append("<a href=\"/lib/item?id=").append(item.id).append("\" class=\"title\">").append(esc(item.title))
                    .append("</a><div class=\"author\">").append(esc(item.author)).append("</div><div>出版者：<span>")
                    .append(esc(item.publisher)).append("</span></div><div>出版項：<span>").append(item.year)
                    .append("</span></div><div class=\"requestCount\">")
                    .append(item.requests > 0 ? "此館藏項目共有" + item.requests + "個預約" : "此館藏項目未有預約").append("</div>");
        }
        html.append("</li></ul><div class=\"buttons\"></div>");
        if (from + SEARCH_PAGE_SIZE < found.size()) {
            StringBuilder next = new StringBuilder("/search/query?theme=mobile");
            for (Map.Entry<String, List<String>> param : params.entrySet()) {
                for (String value : param.getValue()) {
                    if (!param.getKey().equals("page") && !param.getKey().equals("theme")) {
                        next.append("&amp;").append(encode(param.getKey())).append('=').append(encode(value));
                    }
                }
            }
            html.append("<div class=\"pageLinks\"><a href=\"").append(next).append("&amp;page=").append(pageNo + 1).append("\">下一頁 </a></div>");
        }
        return page(html.toString());
    }

    private String itemPage(Item item, int holdingsPage) {
        String searchLink = "/search/query?theme=mobile&amp;match_1=PHRASE&amp;field_1=";
        StringBuilder html = new StringBuilder("<h1 class=\"title\">" + esc(item.title) + "</h1><table class=\"detail\">")
                .append(row("館藏編目號碼", "<span dir=\"ltr\">" + item.id + "</span>"))
                .append(row("著者", "<a href=\"" + searchLink + "a&amp;term_1=" + encode(item.author) + "\" dir=\"ltr\">" + esc(item.author) + "</a>"))
                .append(row("著錄", "<span dir=\"ltr\">300 p. ; 21 cm.</span>"))
                .append(row("出版者", "<span dir=\"ltr\">" + esc(item.publisher) + "</span>"))
                .append(row("叢書名", "<a href=\"" + searchLink + "s&amp;term_1=" + encode(item.series) + "\" dir=\"ltr\">" + esc(item.series) + "</a>"))
                .append(row("出版年份", "<span dir=\"ltr\">" + item.year + "</span>"))
                .append(row("主題", "<span dir=\"ltr\">" + esc(item.subject) + "</span>"))
                .append(row("書刊別名", "<span dir=\"ltr\">-</span>"))
                .append(row("標準號碼", "<span dir=\"ltr\">" + item.isbn + "</span>"))
                .append(row("附註", "<span dir=\"ltr\">-</span>"))
                .append("</table><div class=\"requestCount\"><a href=\"/lib/request?id=").append(item.id).append("\">此館藏項目共有")
                .append(item.requests).append("個預約</a></div><h2>館藏</h2><table class=\"table\"><tbody>");
        int from = (holdingsPage - 1) * HOLDINGS_PAGE_SIZE;
        for (int i = from; i < Math.min(item.holdings.size(), from + HOLDINGS_PAGE_SIZE); i++) {
            String[] h = item.holdings.get(i);
            html.append("<tr class=\"").append(i % 2 == 0 ? "odd" : "even").append("\"><td>").append(libraryName(h[0])).append("</td><td>")
                    .append(h[1]).append("</td><td>Book</td><td>Adult</td><td>").append(h[2]).append("</td><td>2/F</td></tr>");
        }
        html.append("</tbody></table>");
        if (from + HOLDINGS_PAGE_SIZE < item.holdings.size()) {
            html.append("<div class=\"navigator\"><a class=\"next\" href=\"/lib/item?id=").append(item.id).append("&amp;hpage=")
                    .append(holdingsPage + 1).append("\" title=\"前往下一頁\">下一頁</a></div>");
        }
        return page(html.toString());
    }

    private static String row(String label, String value) {
        return "<tr><th>" + label + "</th><td>" + value + "</td></tr>";
    }

    private String imageSearch(String query) {
        String isbn = query == null ? "" : query.replaceAll("[^0-9X]", "");
        for (Item item : items.values()) {
            if (item.isbn.equals(isbn)) {
                // Each result carries only link and the image size, a small part of the fields a
                // real Custom Search result holds.
                return "{\"items\":[{\"link\":\"https://images.example/covers/" + isbn
                        + ".jpg\",\"image\":{\"height\":200,\"width\":130}}]}";
            }
        }
        // With no match this stub sends an empty items array. The Custom Search API instead leaves
        // the items field out of its answer when nothing is found.
        return "{\"items\":[]}";
    }

    /** A plain cover or photo: one solid colour, picked from the name. */
    private static byte[] image(String path) throws IOException {
        BufferedImage image = new BufferedImage(130, 200, BufferedImage.TYPE_INT_RGB);
        Color colour = Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, colour.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
