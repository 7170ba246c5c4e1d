/*
 * Stand-in: the hotel's back-office server, as far as the app's client code shows it (written from
 * that code alone). It answers every page and command the app calls, from the data set in
 * stubs/data.xml and the state its commands change: orders and their lines, receipts, payments,
 * room charges, shifts, pension meals and tips. Run on its own: java backoffice.Server <port>.
 */
package backoffice;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Server {
	/** The credentials the app must be configured with (prefs username / password). */
	public static final String USER = "hotelrest";
	public static String PASSWORD = "hr2024";

	private static final Charset GREEK = Charset.forName("ISO-8859-7");
	private static final Charset WINGREEK = Charset.forName("windows-1253");
	private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final String AUTH = "Λάθος όνομα χρήστη ή κωδικός";
	private static final List<String> MEALS = Arrays.asList("BREAKFAST", "LUNCH", "DINNER");
	private static final List<String> MEALNAMES = Arrays.asList("Πρωινό", "Μεσημεριανό", "Βραδινό");

	private final HttpServer http;
	private final Map<String, List<Map<String, String>>> data = new HashMap<>();
	private LocalDate today;

	private final List<Order> orders = new ArrayList<>();
	private final Map<String, String> sentOrders = new HashMap<>();
	private final Map<Integer, Double> folioBalance = new HashMap<>();
	private final List<Meal> meals = new ArrayList<>();
	private final List<Shift> shifts = new ArrayList<>();
	private final List<Tip> tips = new ArrayList<>();
	private final Map<String, List<Map<String, String>>> posts = new HashMap<>();
	private int nextOrder, nextLine, nextDoc, nextShift, nextShiftLine, nextPay;

	static final class Line {
		int id, mtrl, seira, group, cccroom, trdr, mealType, plg, pl, pll, receipt, paso;
		double qty, price, discprc;
		String name = "", room = "", remarks = "", remarks2 = "", sxolia = "", position = "";
		boolean paid, cancelled, printed, tm;

		double gross() {
			return round2(qty * price);
		}

		double net() {
			return round2(qty * price * (1 - discprc / 100));
		}

		boolean charged() {
			return mealType == 0 || mealType == 4;
		}
	}

	static final class Order {
		int id, table, posto, waiter, pax;
		LocalDateTime last;
		final List<Line> lines = new ArrayList<>();

		boolean open() {
			for (Line l : lines)
				if (!l.cancelled && !l.paid)
					return true;
			return false;
		}
	}

	static final class Meal {
		int trdr, posto, waiter, pax;
		LocalDate date;
		String meal;
		LocalDateTime time;
	}

	static final class ShiftLine {
		int id, waiter, cont, cchargesnum, ccardsnum;
		LocalDateTime start;
		double ccash, cchargesamnt, ccardsamnt, ctotamnt;
	}

	static final class Shift {
		int id, posto;
		LocalDateTime start;
		boolean open = true;
		final List<ShiftLine> lines = new ArrayList<>();
	}

	static final class Tip {
		int order, pay, table, waiter, method, card, machine, trdr, room;
		double amount;
		LocalDateTime time;
		boolean cancelled;
	}

	// ---------------------------------------------------------------- life cycle

	private Server(int port) throws IOException {
		reset();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backoffice");
			t.setDaemon(true);
			return t;
		}));
		http.start();
	}

	/** Starts the server on 127.0.0.1 and the given port (0: any free port). */
	public static Server start(int port) {
		try {
			return new Server(port);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) {
		Server s = start(Integer.parseInt(args[0]));
		System.out.println("Back-office stand-in on 127.0.0.1:" + s.getPort() + " (user " + USER + ", password "
				+ PASSWORD + ")");
	}

	/** Puts the state back to the shipped data set, with today's date as the hotel date. */
	public synchronized void reset() {
		today = LocalDate.now();
		LocalDateTime now = LocalDateTime.now();
		data.clear();
		orders.clear();
		sentOrders.clear();
		folioBalance.clear();
		meals.clear();
		shifts.clear();
		tips.clear();
		posts.clear();
		Element root;
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("stubs/data.xml"))
					.getDocumentElement();
		} catch (Exception e) {
			throw new IllegalStateException("stubs/data.xml (run from the project root)", e);
		}
		for (Element e : children(root)) {
			Map<String, String> row = attributes(e);
			data.computeIfAbsent(e.getTagName(), k -> new ArrayList<>()).add(row);
			if (e.getTagName().equals("PRICELISTGROUP"))
				for (Element l : children(e)) {
					Map<String, String> line = attributes(l);
					line.put("PRICELISTGROUP", row.get("PRICELISTGROUP"));
					data.computeIfAbsent("PRICELISTLINE", k -> new ArrayList<>()).add(line);
				}
			else if (e.getTagName().equals("SHIFT")) {
				Shift s = new Shift();
				s.id = i(row.get("SHIFT"));
				s.posto = i(row.get("posto"));
				s.start = when(row.get("start"), now);
				for (Element l : children(e)) {
					ShiftLine sl = new ShiftLine();
					sl.id = i(l.getAttribute("SHIFTLINES"));
					sl.waiter = i(l.getAttribute("WAITER"));
					sl.cont = i(l.getAttribute("CONTINUEDSHIFT"));
					sl.start = when(l.getAttribute("start"), now);
					s.lines.add(sl);
				}
				shifts.add(s);
			} else if (e.getTagName().equals("ORDER")) {
				Order o = new Order();
				o.id = i(row.get("CCCHRORDER"));
				o.table = i(row.get("TRAPEZI"));
				o.posto = i(table(o.table).get("posto"));
				o.waiter = i(row.get("WAITER"));
				o.pax = i(row.get("PAX"));
				o.last = when(row.get("time"), now);
				for (Element el : children(e)) {
					Map<String, String> a = attributes(el);
					Line l = new Line();
					l.id = i(a.get("CCCHRORDERLINES"));
					l.mtrl = i(a.get("MTRL"));
					l.name = mtrl(l.mtrl).get("NAME");
					l.seira = i(mtrl(l.mtrl).get("SEIRA"));
					l.qty = d(a.get("QTY"));
					l.price = d(a.get("PRICE"));
					l.plg = i(a.get("PRICELISTGROUP"));
					l.pl = i(a.get("PRICELIST"));
					l.pll = i(a.get("PRICELISTLINE"));
					l.receipt = i(a.get("receipt"));
					l.group = i(a.get("CCCTRAPEZIGROUP"));
					l.cccroom = i(a.get("CCCROOM"));
					l.room = a.getOrDefault("ROOM", "");
					l.trdr = i(a.get("TRDR"));
					l.remarks = a.getOrDefault("REMARKS", "");
					l.sxolia = a.getOrDefault("SXOLIA", "");
					o.lines.add(l);
				}
				orders.add(o);
			}
		}
		for (Map<String, String> s : all("STAY"))
			folioBalance.put(i(s.get("TRDR")), d(s.get("FOLIOBALANCE")));
		for (Map<String, String> m : all("MEAL")) {
			Meal meal = new Meal();
			meal.trdr = i(m.get("trdr"));
			meal.date = today.plusDays(i(m.get("date")));
			meal.meal = m.get("meal");
			meal.pax = i(m.get("pax"));
			meal.posto = i(m.get("posto"));
			meal.waiter = i(m.get("waiter"));
			meal.time = when(m.get("time"), now);
			meals.add(meal);
		}
		for (Map<String, String> t : all("TIP")) {
			Tip tip = new Tip();
			tip.order = i(t.get("order"));
			tip.pay = i(t.get("pay"));
			tip.table = order(tip.order).table;
			tip.waiter = i(t.get("waiter"));
			tip.amount = d(t.get("amount"));
			tip.method = i(t.get("method"));
			tip.time = when(t.get("time"), now);
			tips.add(tip);
		}
		nextOrder = 90002;
		nextLine = 80004;
		nextDoc = 300002;
		nextShift = 502;
		nextShiftLine = 603;
		nextPay = 2;
	}

	// ---------------------------------------------------------------- read access for tests

	/**
	 * The ROW attributes a GET /getPage.html?a=get&amp;query would answer (credentials added), e.g.
	 * all("t=OPENTRAPEZIA&amp;o=1").
	 */
	public synchronized List<Map<String, String>> rows(String query) {
		Map<String, String> q = parse(query, StandardCharsets.UTF_8);
		List<Map<String, String>> r = page(q.getOrDefault("t", ""), q);
		return r == null ? new ArrayList<>() : r;
	}

	/**
	 * The forms posted with a=action since the last reset, oldest first ("newOrder", "receipt",
	 * "saveShift", "pensionMeal", "passval", and for JSON commands their action name, e.g. "addTip",
	 * "PREPARE_TIP", with the JSON fields as text).
	 */
	public synchronized List<Map<String, String>> posts(String action) {
		return new ArrayList<>(posts.getOrDefault(action, new ArrayList<>()));
	}

	// ---------------------------------------------------------------- HTTP

	private static final class Reply {
		final byte[] bytes;
		final String type;

		Reply(byte[] bytes, String type) {
			this.bytes = bytes;
			this.type = type;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		Reply r;
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = parse(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			Charset cs = WINGREEK;
			if (ct != null && ct.toLowerCase(Locale.ROOT).contains("charset="))
				cs = Charset.forName(ct.substring(ct.toLowerCase(Locale.ROOT).indexOf("charset=") + 8).trim());
			Map<String, String> f = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), cs);
			synchronized (this) {
				r = route(path, q, f);
			}
		} catch (Exception e) {
			r = text("###0###1###" + e);
		}
		ex.getResponseHeaders().set("Content-Type", r.type);
		ex.sendResponseHeaders(200, r.bytes.length == 0 ? -1 : r.bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(r.bytes);
		}
	}

	private Reply route(String path, Map<String, String> q, Map<String, String> f) {
		String a = q.getOrDefault("a", "");
		if (path.equals("/passval.html")) {
			record("passval", q);
			Map<String, String> w = find("WAITER", "WAITER", q.get("u"));
			return text(w != null && w.getOrDefault("SOPASSWORD", "").equals(q.get("p")) ? "1" : "0");
		}
		boolean authorised = USER.equals(q.get("u")) && PASSWORD.equals(q.get("p"));
		if (path.equals("/getPage.html") && a.equals("get")) {
			if (!authorised)
				return text("###0###1###" + AUTH);
			List<Map<String, String>> rows = page(q.getOrDefault("t", ""), q);
			return xml(rows == null ? new ArrayList<>() : rows);
		}
		if (a.equals("JSON") || a.equals("addTip") || a.equals("cancelTip")) {
			Map<String, Object> reply = new LinkedHashMap<>();
			reply.put("success", false);
			if (!authorised) {
				reply.put("error", AUTH);
			} else {
				@SuppressWarnings("unchecked")
				Map<String, Object> c = new Gson().fromJson(f.getOrDefault("command", "{}"), Map.class);
				Map<String, String> flat = new LinkedHashMap<>();
				c.forEach((k, v) -> flat.put(k, v == null ? "" : num(v)));
				record(String.valueOf(c.get("action")), flat);
				command(String.valueOf(c.get("action")), c, q, reply);
			}
			return new Reply(new Gson().toJson(reply).getBytes(Charset.forName("windows-1253")), "application/json; charset=windows-1253");
		}
		if (path.equals("/OrderInbox.html")) {
			record(a, f);
			if (a.equals("pensionMeal"))
				return text(authorised ? pensionMeal(q, f) : "0###" + f.get("TRDR") + "###" + f.get("MEAL") + "###" + AUTH);
			if (!authorised)
				return text("###0###1###" + AUTH);
			if (a.equals("newOrder"))
				return text(newOrder(f));
			if (a.equals("saveShift"))
				return text(saveShift(q, f));
			if (Arrays.asList("receipt", "payment", "cancel", "move", "print", "paso1", "paso2", "paso3", "discount")
					.contains(a))
				return text(lineAction(a.toUpperCase(Locale.ROOT), f));
		}
		return text("###0###1###Unknown request " + path + " a=" + a);
	}

	private void record(String action, Map<String, String> form) {
		posts.computeIfAbsent(action, k -> new ArrayList<>()).add(new LinkedHashMap<>(form));
	}

	// ---------------------------------------------------------------- XML GET pages

	private List<Map<String, String>> page(String t, Map<String, String> q) {
		int posto = i(q.get("o"));
		List<Map<String, String>> out = new ArrayList<>();
		switch (t) {
		case "POSTO":
		case "TRAPEZI":
		case "SEIRAPROETOIMASIAS":
		case "WAITER":
		case "CREDITCARDS":
		case "SXOLIO":
		case "STUFF":
		case "AIBOARDS":
		case "CCCBLOCK":
		case "CCCFLOOR":
			for (Map<String, String> r : all(t))
				out.add(served(r));
			return out;
		case "POSTOSUB":
			for (Map<String, String> r : all(t))
				if (i(r.get("posto")) == posto)
					out.add(served(r));
			return out;
		case "POSTOTRAPEZI":
			for (Map<String, String> r : all("TRAPEZI"))
				out.add(row("POSTO", r.get("posto"), "TRAPEZI", r.get("TRAPEZI")));
			return out;
		case "PRICELISTGROUP":
			for (Map<String, String> g : groups(posto))
				out.add(served(g));
			return out;
		case "PRICELISTLINES":
			for (Map<String, String> g : groups(posto))
				for (Map<String, String> l : all("PRICELISTLINE"))
					if (l.get("PRICELISTGROUP").equals(g.get("PRICELISTGROUP"))) {
						Map<String, String> m = mtrl(i(l.get("MTRL")));
						out.add(row("PRICELISTGROUP", l.get("PRICELISTGROUP"), "PRICELIST", l.get("PRICELIST"),
								"PRICELISTLINE", l.get("PRICELISTLINE"), "MTRL", l.get("MTRL"), "CODE", m.get("CODE"),
								"NAME", m.get("NAME"), "PRICE", l.get("PRICE"), "VAT", m.get("VAT"), "CCCHRCATEGORY",
								m.get("CATEGORY"), "CCCHRCATSUPER", m.get("CATSUPER"), "CCCHRSEIRAPROETOIMASIAS",
								m.get("SEIRA"), "LNUM", l.get("LNUM")));
					}
			return out;
		case "CATEGORY":
		case "CATSUPER":
			for (Map<String, String> g : groups(posto))
				for (Map<String, String> c : all(t)) {
					boolean used = false;
					for (Map<String, String> l : all("PRICELISTLINE"))
						used |= l.get("PRICELISTGROUP").equals(g.get("PRICELISTGROUP"))
								&& mtrl(i(l.get("MTRL"))).get(t).equals(c.get(t));
					if (used)
						out.add(row(t, c.get(t), "NAME", c.get("NAME"), "CCCHRPOSTOPRICELISTGROUP",
								g.get("PRICELISTGROUP"), "ORDERLINE", c.get("ORDERLINE")));
				}
			return out;
		case "SHIFT":
			for (Shift s : shifts)
				if (s.open && s.posto == posto) {
					if (s.lines.isEmpty())
						out.add(row("SHIFT", s.id, "TIMESTART", TS.format(s.start)));
					for (ShiftLine l : s.lines)
						out.add(row("SHIFT", s.id, "TIMESTART", TS.format(s.start), "SHIFTLINES", l.id, "WAITER",
								l.waiter, "LINESTART", TS.format(l.start), "CONTINUEDSHIFT", l.cont, "CCASH",
								money(l.ccash), "CCHARGESNUM", l.cchargesnum, "CCHARGESAMNT", money(l.cchargesamnt),
								"CCARDSNUM", l.ccardsnum, "CCARDSAMNT", money(l.ccardsamnt), "CTOTAMNT",
								money(l.ctotamnt)));
				}
			return out;
		case "ALLTRAPEZIA":
		case "OPENTRAPEZIA":
			for (Map<String, String> tr : all("TRAPEZI")) {
				int id = i(tr.get("TRAPEZI"));
				if (i(tr.get("posto")) != posto || id == i(q.get("fromTable")))
					continue;
				Order o = openOrder(id);
				if (o == null && t.equals("OPENTRAPEZIA"))
					continue;
				out.add(tableRow(tr, o));
			}
			return out;
		case "ROOM":
			for (Map<String, String> s : all("STAY"))
				if (q.containsKey("k") ? s.get("keyid").equals(q.get("k"))
						: room(s).get("CODE").equals(q.get("tr")) && inHouse(s))
					out.add(roomRow(s));
			return out;
		case "ROOMBARCODE":
			for (Map<String, String> s : all("STAY"))
				if (s.get("barcode").equals(q.get("tr")))
					out.add(roomRow(s));
			return out;
		case "FOLIOFROMKEYID":
			for (Map<String, String> s : all("STAY"))
				if (s.get("keyid").equals(q.get("k")))
					out.add(row("KEYID", s.get("keyid"), "FINDOC", s.get("FINDOC"), "TRDR", s.get("TRDR"), "CCCROOM",
							s.get("CCCROOM"), "RCODE", room(s).get("CODE")));
			return out;
		case "PENSIONMEALSALL":
			for (Map<String, String> s : all("STAY"))
				if (i(s.get("STATUS")) == 20 && inHouse(s))
					out.add(roomRow(s));
			return out;
		case "PENSIONMEAL": {
			Map<String, String> s = find("STAY", "TRDR", q.get("tr"));
			if (s == null)
				return out;
			int n = 0;
			for (LocalDate day = arrive(s); !day.isAfter(depart(s)); day = day.plusDays(1))
				out.add(row("ID", n++, "TRDR", s.get("TRDR"), "HOTELDATE", TS.format(today.atStartOfDay()), "DATE",
						TS.format(day.atStartOfDay()), "BREAKFAST", s.get("BREAKFAST"), "LUNCH", s.get("LUNCH"),
						"DINNER", s.get("DINNER"), "BEATEN", eaten(s, day, "BREAKFAST"), "LEATEN",
						eaten(s, day, "LUNCH"), "DEATEN", eaten(s, day, "DINNER")));
			return out;
		}
		case "PENSIONMEALHISTORY": {
			int n = 0;
			for (Meal m : history(i(q.get("tr"))))
				out.add(row("ID", n++, "TRDR", m.trdr, "HOTELDATE", TS.format(today.atStartOfDay()), "DATE",
						TS.format(m.time), "MEALEATEN", mealName(m), "POSTONAME", name("POSTO", m.posto),
						"WAITERNAME", name("WAITER", m.waiter)));
			return out;
		}
		case "PENSIONMEALREPORT":
			return report();
		default:
			if (t.startsWith("ORDERITEMS_")) {
				String action = t.substring("ORDERITEMS_".length());
				int r = i(q.get("r"));
				Order o = r > 0 ? order(r) : openOrder(i(q.get("tr")));
				if (o != null)
					for (Line l : o.lines)
						if (offered(action, l))
							out.add(lineRow(o, l));
				return out;
			}
			return null;
		}
	}

	private Map<String, String> tableRow(Map<String, String> tr, Order o) {
		Map<String, String> r = row("TRAPEZI", tr.get("TRAPEZI"), "CODE", tr.get("CODE"), "NAME", tr.get("NAME"),
				"POSTOSUB", tr.get("postosub"));
		int lines = 0, receipts = 0, paid = 0;
		int[] paso = new int[3];
		double sum = 0, due = 0, payable = 0, sumTM = 0, dueTM = 0, payableTM = 0;
		Line withRoom = null;
		if (o != null)
			for (Line l : o.lines) {
				if (l.cancelled)
					continue;
				lines++;
				receipts += l.receipt > 0 ? 1 : 0;
				paid += l.paid ? 1 : 0;
				for (int p = 0; p < 3; p++)
					paso[p] += (l.paso >> p) & 1;
				if (withRoom == null && l.cccroom > 0)
					withRoom = l;
				if (!l.charged())
					continue;
				sum += l.gross();
				due += l.paid ? 0 : l.gross();
				payable += l.paid ? 0 : l.net();
				if (l.tm) {
					sumTM += l.gross();
					dueTM += l.paid ? 0 : l.gross();
					payableTM += l.paid ? 0 : l.net();
				}
			}
		r.putAll(row("ORDERS", o == null ? 0 : 1, "ORDEREDLINES", lines, "RECEIPTLINES", receipts, "PAYEDLINES", paid,
				"SUMAMNT", money(sum), "DUEDAMNT", money(due), "PAYABLE", money(payable), "CCCHRORDER",
				o == null ? 0 : o.id, "WAITER", o == null ? 0 : o.waiter, "PASO1PRINTED", paso[0], "PASO2PRINTED",
				paso[1], "PASO3PRINTED", paso[2], "TOTTM", money(sumTM), "UNPAIDTM", money(dueTM), "PAYABLETM",
				money(payableTM)));
		if (o != null)
			r.put("LASTORDERDATE", TS.format(o.last));
		if (withRoom != null)
			r.putAll(row("ROOM", withRoom.cccroom, "ROOMNAME", withRoom.room));
		return r;
	}

	private Map<String, String> lineRow(Order o, Line l) {
		return row("CCCHRORDER", o.id, "CCCHRORDERLINES", l.id, "MTRL", l.mtrl, "MTRLNAME", l.name, "QTY", num(l.qty),
				"PRICE", money(l.price), "SEIRAPROETOIMASIAS", l.seira, "CCCTRAPEZIGROUP", l.group, "ROOM", l.room,
				"CCCROOM", l.cccroom, "TRDR", l.trdr, "DISCPRC", num(l.discprc), "DISCVAL", money(l.gross() - l.net()),
				"LINEVAL", money(l.net()), "APODPRINTED", l.receipt > 0 ? 1 : 0, "EFINDOC", l.receipt, "REMARKS",
				l.remarks, "REMARKS2", l.remarks2, "SXOLIA", l.sxolia, "CCCHRMEALTYPE", l.mealType, "PRICELISTGROUP",
				l.plg, "PRICELIST", l.pl, "PRICELISTLINE", l.pll, "PAX", o.pax, "INTESTMODE", l.tm ? 1 : 0);
	}

	/** Which lines ORDERITEMS_action lists, and so which lines that action may act on. */
	private static boolean offered(String action, Line l) {
		if (l.cancelled)
			return false;
		switch (action) {
		case "ORDER":
		case "VIEW":
			return true;
		case "RECEIPT":
		case "DISCOUNT":
			return !l.paid && l.receipt == 0;
		case "PASO1":
		case "PASO2":
		case "PASO3":
			return !l.paid && (l.paso & (1 << (action.charAt(4) - '1'))) == 0;
		default: // PAYMENT, CANCEL, MOVE, PRINT
			return !l.paid;
		}
	}

	/** Room rows as RoomLinesHandler reads them; BOARDTYPE last. */
	private Map<String, String> roomRow(Map<String, String> s) {
		Map<String, String> room = room(s);
		Meal last = history(i(s.get("TRDR"))).stream().findFirst().orElse(null);
		Map<String, String> r = row("CCCROOM", s.get("CCCROOM"), "CODE", room.get("CODE"), "NAME", s.get("NAME"),
				"GUESTS", s.get("GUESTS"), "AGENTNAME", s.get("AGENTNAME"), "PAX", s.get("PAX"), "ArriveDate",
				TS.format(arrive(s).atTime(14, 0)), "DepartDate", TS.format(depart(s).atTime(12, 0)), "TRDR",
				s.get("TRDR"), "FINDOC", s.get("FINDOC"), "STATUS", s.get("STATUS"), "HOTELDATE",
				TS.format(today.atStartOfDay()), "BREAKFAST", s.get("BREAKFAST"), "LUNCH", s.get("LUNCH"), "DINNER",
				s.get("DINNER"), "BEATEN", eaten(s, today, "BREAKFAST"), "LEATEN", eaten(s, today, "LUNCH"),
				"DEATEN", eaten(s, today, "DINNER"), "CCCBLOCK", room.get("CCCBLOCK"), "CCCFLOOR",
				room.get("CCCFLOOR"), "BLOCKNAME", name("CCCBLOCK", i(room.get("CCCBLOCK"))), "FLOORNAME",
				name("CCCFLOOR", i(room.get("CCCFLOOR"))), "CCCRPHRGC", s.get("CCCRPHRGC"), "HRGCNAME",
				s.get("HRGCNAME"), "HRGCDENYRCHOTELREST", s.get("HRGCDENYRCHOTELREST"), "HRGCMAXRCHOTELREST",
				s.get("HRGCMAXRCHOTELREST"), "HRGCMAXRCTOTAL", s.get("HRGCMAXRCTOTAL"), "FOLIOBALANCE",
				money(folioBalance.get(i(s.get("TRDR")))));
		if (last != null)
			r.putAll(row("LEDATE", TS.format(last.time), "MEALEATEN", mealName(last), "POSTONAME",
					name("POSTO", last.posto), "WAITERNAME", name("WAITER", last.waiter)));
		r.put("BOARDTYPE", s.get("BOARDTYPE"));
		return r;
	}

	/**
	 * Today's report: per block the meals its in-house guests are allowed (CCCHRPOSTO 0), per posto
	 * the meals eaten (CCCBLOCK 0), and per block and posto the meals eaten there.
	 */
	private List<Map<String, String>> report() {
		List<Map<String, String>> out = new ArrayList<>();
		String day = TS.format(today.atStartOfDay());
		for (Map<String, String> b : all("CCCBLOCK")) {
			int[] allowed = new int[3];
			for (Map<String, String> s : all("STAY"))
				if (i(s.get("STATUS")) == 20 && inHouse(s) && room(s).get("CCCBLOCK").equals(b.get("CCCBLOCK")))
					for (int m = 0; m < 3; m++)
						allowed[m] += i(s.get(MEALS.get(m)));
			out.add(reportRow(day, b, null, allowed));
		}
		for (Map<String, String> p : all("POSTO")) {
			out.add(reportRow(day, null, p, eatenToday(null, p)));
			for (Map<String, String> b : all("CCCBLOCK")) {
				int[] eaten = eatenToday(b, p);
				if (eaten[0] + eaten[1] + eaten[2] > 0)
					out.add(reportRow(day, b, p, eaten));
			}
		}
		return out;
	}

	private Map<String, String> reportRow(String day, Map<String, String> b, Map<String, String> p, int[] n) {
		return row("HOTELDATE", day, "DATE", day, "CCCBLOCK", b == null ? "0" : b.get("CCCBLOCK"), "BLOCKNAME",
				b == null ? "" : b.get("NAME"), "CCCHRPOSTO", p == null ? "0" : p.get("POSTO"), "POSTONAME",
				p == null ? "" : p.get("NAME"), "BREAKFAST", n[0], "LUNCH", n[1], "DINNER", n[2]);
	}

	private int[] eatenToday(Map<String, String> block, Map<String, String> posto) {
		int[] n = new int[3];
		for (Meal m : meals) {
			Map<String, String> s = find("STAY", "TRDR", String.valueOf(m.trdr));
			if (m.date.equals(today) && m.posto == i(posto.get("POSTO"))
					&& (block == null || room(s).get("CCCBLOCK").equals(block.get("CCCBLOCK"))))
				n[MEALS.indexOf(m.meal)] += m.pax;
		}
		return n;
	}

	// ---------------------------------------------------------------- newOrder

	private String newOrder(Map<String, String> f) {
		String uuid = f.getOrDefault("UUID", "");
		if (!uuid.isEmpty() && sentOrders.containsKey(uuid))
			return sentOrders.get(uuid);
		Map<String, String> table = table(i(f.get("CCCTRAPEZI")));
		if (table == null)
			return "###0###Άγνωστο τραπέζι " + f.get("CCCTRAPEZI");
		int n = i(f.get("TotalLines"));
		for (int k = 1; k <= n; k++)
			if (mtrl(i(f.get("MTRL." + k + "."))) == null)
				return "###0###Άγνωστο είδος " + f.get("MTRL." + k + ".");
		Order o = tableOrder(i(f.get("CCCHRORDER")), table, i(f.get("WAITER")));
		if (i(f.get("PAX")) > 0)
			o.pax = i(f.get("PAX"));
		o.last = LocalDateTime.now();
		for (int k = 1; k <= n; k++) {
			String x = "." + k + ".";
			Line l = new Line();
			l.id = nextLine++;
			l.mtrl = i(f.get("MTRL" + x));
			l.name = mtrl(l.mtrl).get("NAME");
			l.seira = i(f.get("SEIRAPROETOIMASIAS" + x));
			l.qty = d(f.get("QTY" + x));
			l.price = d(f.get("PRICE" + x));
			l.discprc = d(f.get("DISCPRC" + x));
			l.group = i(f.get("TRAPEZIGROUP" + x));
			l.cccroom = i(f.get("CCCROOM" + x));
			l.room = f.getOrDefault("ROOM" + x, "");
			l.trdr = i(f.get("TRDR" + x));
			l.remarks = f.getOrDefault("COMMENTS" + x, "");
			l.remarks2 = f.getOrDefault("REMARKS2" + x, "");
			l.sxolia = f.getOrDefault("SXOLIA" + x, "");
			l.position = f.getOrDefault("POSITION" + x, "");
			l.mealType = i(f.get("MEALTYPE" + x));
			l.plg = i(f.get("PRICELISTGROUP" + x));
			l.pl = i(f.get("PRICELIST" + x));
			l.pll = i(f.get("PRICELISTLINE" + x));
			l.tm = i(f.get("TM")) == 1;
			o.lines.add(l);
		}
		double sum = 0;
		for (Line l : o.lines)
			if (!l.cancelled && l.charged())
				sum += l.gross();
		String reply = "###" + f.get("_id") + "###1###" + n + "###" + o.id + "###" + money(sum);
		if (!uuid.isEmpty())
			sentOrders.put(uuid, reply);
		return reply;
	}

	// ---------------------------------------------------------------- actions on order lines

	private String lineAction(String action, Map<String, String> f) {
		int oid = i(f.get("CCCHRORDER"));
		Order o = oid > 0 ? order(oid) : openOrder(i(f.get("CCCTRAPEZI")));
		if (o == null)
			return "###0###1###Δεν βρέθηκε ανοιχτή παραγγελία";
		int n = i(f.get("TotalLines"));
		if (n <= 0)
			return "###0###1###Δεν επιλέχθηκαν είδη";
		List<Line> picked = new ArrayList<>();
		List<Double> qtys = new ArrayList<>();
		for (int k = 1; k <= n; k++) {
			int id = i(f.get("MTRLINES." + k + "."));
			double qty = d(f.get("QTY." + k + "."));
			Line line = null;
			for (Line l : o.lines)
				if (l.id == id && offered(action, l))
					line = l;
			if (line == null)
				return "###0###1###Το είδος " + id + " δεν είναι διαθέσιμο";
			if (qty <= 0 || qty > line.qty + 1e-9)
				return "###0###1###Λάθος ποσότητα για το είδος " + id;
			picked.add(line);
			qtys.add(qty);
		}
		int payAction = i(f.get("PAYMENTACTION"));
		Map<String, String> folio = find("STAY", "TRDR", f.get("TRDR"));
		if (action.equals("PAYMENT")) {
			for (Line l : picked)
				if (payAction == 1 && find("STAY", "TRDR", String.valueOf(l.trdr)) == null)
					return "###0###1###Το είδος " + l.id + " δεν έχει δωμάτιο";
			if ((payAction == 2 || payAction == 3) && folio == null)
				return "###0###1###Δεν βρέθηκε ο λογαριασμός δωματίου " + f.get("ROOM");
		}
		Map<String, String> to = table(i(f.get("trapezi_to")));
		if (action.equals("MOVE") && (to == null || i(to.get("TRAPEZI")) == o.table))
			return "###0###1###Λάθος τραπέζι προορισμού " + f.get("trapezi_to");
		double disc = d(f.get("discPercent"));
		if (action.equals("DISCOUNT") && (disc <= 0 || disc > 100))
			return "###0###1###Λάθος ποσοστό έκπτωσης";

		List<Line> acted = new ArrayList<>();
		for (int k = 0; k < picked.size(); k++) {
			Line l = picked.get(k);
			if (acted.contains(l))
				continue;
			if (qtys.get(k) < l.qty - 1e-9) {
				Line part = copy(l);
				part.id = nextLine++;
				part.qty = qtys.get(k);
				l.qty -= part.qty;
				o.lines.add(o.lines.indexOf(l) + 1, part);
				l = part;
			}
			acted.add(l);
		}
		double amount = 0;
		for (Line l : acted)
			amount += l.charged() ? l.net() : 0;
		amount = round2(amount);
		switch (action) {
		case "RECEIPT": {
			int doc = nextDoc++;
			for (Line l : acted)
				l.receipt = doc;
			return "###1###1###" + n + "###" + o.id + "###ΑΛΠ " + doc + "###" + doc + "###" + money(amount);
		}
		case "PAYMENT": {
			int doc = nextDoc++;
			for (Line l : acted) {
				l.paid = true;
				if (l.receipt == 0)
					l.receipt = doc;
				if (payAction == 1 && l.charged())
					folioBalance.merge(l.trdr, l.net(), Double::sum);
			}
			if (payAction == 2 || payAction == 3)
				folioBalance.merge(i(folio.get("TRDR")), amount, Double::sum);
			return "###1###1###" + n + "###" + o.id + "###ΕΙΣ " + doc + "###" + doc + "###" + money(amount);
		}
		case "CANCEL":
			for (Line l : acted)
				l.cancelled = true;
			return "###1###2###Ακυρώθηκαν " + acted.size() + " είδη";
		case "MOVE": {
			Order dest = tableOrder(i(f.get("toccchrorder")), to, i(f.get("CCCHRWAITER")));
			if (dest.lines.isEmpty()) {
				dest.pax = o.pax;
				dest.last = o.last;
			}
			o.lines.removeAll(acted);
			dest.lines.addAll(acted);
			return "###1###2###Μεταφέρθηκαν " + acted.size() + " είδη στο τραπέζι " + to.get("NAME");
		}
		case "DISCOUNT":
			for (Line l : acted)
				l.discprc = disc;
			return "###1###2###Έκπτωση " + num(disc) + "% σε " + acted.size() + " είδη";
		case "PRINT":
			for (Line l : acted)
				l.printed = true;
			return "###1###2###Ο λογαριασμός στάλθηκε για εκτύπωση (" + money(amount) + ")";
		default: // PASO1..3
			int p = action.charAt(4) - '1';
			for (Line l : acted)
				l.paso |= 1 << p;
			return "###1###2###" + all("POSTO").stream().filter(r -> i(r.get("POSTO")) == o.posto)
					.map(r -> r.getOrDefault("PASO" + (p + 1) + "NAME", "")).findFirst().orElse("") + ": "
					+ acted.size() + " είδη";
		}
	}

	private static Line copy(Line l) {
		Line c = new Line();
		c.mtrl = l.mtrl;
		c.seira = l.seira;
		c.group = l.group;
		c.cccroom = l.cccroom;
		c.trdr = l.trdr;
		c.mealType = l.mealType;
		c.plg = l.plg;
		c.pl = l.pl;
		c.pll = l.pll;
		c.receipt = l.receipt;
		c.paso = l.paso;
		c.qty = l.qty;
		c.price = l.price;
		c.discprc = l.discprc;
		c.name = l.name;
		c.room = l.room;
		c.remarks = l.remarks;
		c.remarks2 = l.remarks2;
		c.sxolia = l.sxolia;
		c.position = l.position;
		c.printed = l.printed;
		c.tm = l.tm;
		return c;
	}

	// ---------------------------------------------------------------- shifts

	private String saveShift(Map<String, String> q, Map<String, String> f) {
		int posto = i(q.get("o"));
		String action = f.getOrDefault("ACTION", "");
		Shift s = null;
		for (Shift x : shifts)
			if (x.open && x.posto == posto)
				s = x;
		LocalDateTime now = LocalDateTime.now();
		if (action.equals("NEW")) {
			if (s != null)
				return "###" + s.id + "###1###Υπάρχει ήδη ανοιχτή βάρδια " + s.id;
			s = new Shift();
			s.id = nextShift++;
			s.posto = posto;
			s.start = now;
			shifts.add(s);
		} else if (s == null || s.id != i(f.get("SHIFTID")))
			return "###" + f.get("SHIFTID") + "###1###Δεν υπάρχει ανοιχτή βάρδια " + f.get("SHIFTID");
		for (int k = 0; k < i(f.get("DEL")); k++)
			s.lines.remove(shiftLine(s, f, "DEL." + k + "."));
		for (int k = 0; k < i(f.get("ADD")); k++) {
			int w = i(f.get("ADD." + k + ".PRSN"));
			if (find("WAITER", "WAITER", String.valueOf(w)) != null && shiftLine(s, f, "ADD." + k + ".") == null) {
				ShiftLine l = new ShiftLine();
				l.id = nextShiftLine++;
				l.waiter = w;
				l.start = now;
				s.lines.add(l);
			}
		}
		for (int k = 0; k < i(f.get("MOD")); k++) {
			String x = "MOD." + k + ".";
			ShiftLine l = shiftLine(s, f, x);
			if (l == null)
				continue;
			l.ccash = d(f.get(x + "CCASH"));
			l.cchargesnum = i(f.get(x + "CCHARGESNUM"));
			l.cchargesamnt = d(f.get(x + "CCHARGESAMNT"));
			l.ccardsnum = i(f.get(x + "CCARDSNUM"));
			l.ccardsamnt = d(f.get(x + "CCARDSAMNT"));
			l.ctotamnt = d(f.get(x + "CTOTAMNT"));
		}
		List<ShiftLine> continued = new ArrayList<>();
		for (int k = 0; k < i(f.get("CONT")); k++)
			continued.add(shiftLine(s, f, "CONT." + k + "."));
		for (ShiftLine l : s.lines)
			l.cont = continued.contains(l) ? 1 : 0;
		if (action.equals("CLOSE"))
			s.open = false;
		return "###" + s.id + "###0";
	}

	/** The shift line a DEL/ADD/MOD/CONT entry names, by LINE id or else by waiter (PRSN). */
	private static ShiftLine shiftLine(Shift s, Map<String, String> f, String x) {
		for (ShiftLine l : s.lines)
			if (i(f.get(x + "LINE")) > 0 ? l.id == i(f.get(x + "LINE")) : l.waiter == i(f.get(x + "PRSN")))
				return l;
		return null;
	}

	// ---------------------------------------------------------------- pension meals

	private String pensionMeal(Map<String, String> q, Map<String, String> f) {
		String trdr = f.get("TRDR"), meal = f.get("MEAL"), pax = f.get("PAX");
		Map<String, String> s = find("STAY", "TRDR", trdr);
		String fail = "0###" + trdr + "###" + meal + "###";
		if (s == null || !inHouse(s))
			return fail + "Δεν βρέθηκε διαμονή";
		if (!MEALS.contains(meal))
			return fail + "Άγνωστο γεύμα";
		LocalDate date = today;
		if (f.containsKey("MEALDATE"))
			date = LocalDate.parse(f.get("MEALDATE"), DateTimeFormatter.BASIC_ISO_DATE);
		if (date.isBefore(arrive(s)) || date.isAfter(depart(s)))
			return fail + "Η ημερομηνία είναι εκτός διαμονής";
		int n = i(pax);
		if (n == 0) {
			final LocalDate day = date;
			meals.removeIf(m -> m.trdr == i(trdr) && m.date.equals(day) && m.meal.equals(meal));
		} else {
			if (n < 0 || i(eaten(s, date, meal)) + n > i(s.get(meal)))
				return fail + "Υπέρβαση δικαιούμενων γευμάτων";
			Meal m = new Meal();
			m.trdr = i(trdr);
			m.date = date;
			m.meal = meal;
			m.pax = n;
			m.posto = i(q.get("o"));
			m.waiter = i(f.get("WAITER"));
			m.time = LocalDateTime.now();
			meals.add(m);
		}
		return "1###" + trdr + "###" + meal + "###" + pax;
	}

	private String eaten(Map<String, String> stay, LocalDate day, String meal) {
		int n = 0;
		for (Meal m : meals)
			if (m.trdr == i(stay.get("TRDR")) && m.date.equals(day) && m.meal.equals(meal))
				n += m.pax;
		return String.valueOf(n);
	}

	/** The meals checked in for a guest, newest first. */
	private List<Meal> history(int trdr) {
		List<Meal> h = new ArrayList<>();
		for (Meal m : meals)
			if (m.trdr == trdr)
				h.add(m);
		h.sort((a, b) -> b.time.compareTo(a.time));
		return h;
	}

	private static String mealName(Meal m) {
		return MEALNAMES.get(MEALS.indexOf(m.meal)) + " " + m.pax;
	}

	// ---------------------------------------------------------------- JSON commands

	private void command(String action, Map<String, Object> c, Map<String, String> q, Map<String, Object> reply) {
		switch (action) {
		case "CHECK_CAN_ROOMCHARGE": {
			reply.put("success", true);
			String[] trdrs = str(c.get("trdrs")).split(",");
			String error = "";
			for (String t : trdrs) {
				Map<String, String> s = find("STAY", "TRDR", t.trim());
				double amount = d(num(c.get("sumamnt")));
				Order o = order(i(num(c.get("CCCHRORDER"))));
				if (trdrs.length > 1 && o != null) {
					amount = 0;
					for (Line l : o.lines)
						if (!l.cancelled && !l.paid && l.charged() && l.trdr == i(t.trim()))
							amount += l.net();
				}
				if (s == null)
					error = "Δεν βρέθηκε λογαριασμός δωματίου " + t;
				else if (i(s.get("HRGCDENYRCHOTELREST")) == 1)
					error = "Δωμάτιο " + room(s).get("CODE") + ": δεν επιτρέπονται χρεώσεις (" + s.get("HRGCNAME") + ")";
				else if (d(s.get("HRGCMAXRCHOTELREST")) > 0 && amount > d(s.get("HRGCMAXRCHOTELREST")))
					error = "Δωμάτιο " + room(s).get("CODE") + ": μέγιστη χρέωση " + money(d(s.get("HRGCMAXRCHOTELREST")));
				else if (d(s.get("HRGCMAXRCTOTAL")) > 0
						&& folioBalance.get(i(s.get("TRDR"))) + amount > d(s.get("HRGCMAXRCTOTAL")))
					error = "Δωμάτιο " + room(s).get("CODE") + ": υπέρβαση ορίου λογαριασμού "
							+ money(d(s.get("HRGCMAXRCTOTAL")));
				if (!error.isEmpty())
					break;
			}
			reply.put("canroomcharge", error.isEmpty());
			reply.put("error", error);
			return;
		}
		case "PREPARE_TIP": {
			int oid = i(num(c.get("orderID")));
			Order o = oid > 0 ? order(oid) : openOrder(i(num(c.get("trapezi"))));
			if (o == null) {
				reply.put("error", "Δεν βρέθηκε παραγγελία");
				return;
			}
			Map<String, Object> data = new LinkedHashMap<>();
			data.put("ORDERID", o.id);
			List<Object> cards = new ArrayList<>(), machines = new ArrayList<>(), rooms = new ArrayList<>();
			for (Map<String, String> r : all("CREDITCARDS"))
				if (i(r.get("CREDITCARDS")) > 0) // the tip screen adds its own "choose a card" row
					cards.add(jrow("CREDITCARDS", i(r.get("CREDITCARDS")), "NAME", r.get("NAME")));
			for (Map<String, String> r : all("CRDMACHINE"))
				machines.add(jrow("CRDMACHINE", i(r.get("CRDMACHINE")), "NAME", r.get("NAME")));
			List<Integer> seen = new ArrayList<>();
			for (Line l : o.lines) {
				Map<String, String> s = find("STAY", "TRDR", String.valueOf(l.trdr));
				if (l.cancelled || s == null || seen.contains(l.trdr))
					continue;
				seen.add(l.trdr);
				rooms.add(jrow("CCCROOM", i(s.get("CCCROOM")), "CODE", room(s).get("CODE"), "FINDOC", i(s.get("FINDOC")),
						"TRDR", l.trdr, "ArriveDate", TS.format(arrive(s).atTime(14, 0)), "DepartDate",
						TS.format(depart(s).atTime(12, 0)), "STATUS", i(s.get("STATUS")), "NAME", s.get("NAME"),
						"ADULTS", i(s.get("PAX")), "EXBEDS", 0, "CHILDREN", 0, "PAX", s.get("PAX"), "AGENTNAME",
						s.get("AGENTNAME"), "GUESTS", s.get("GUESTS"), "BOARDTYPE", s.get("BOARDTYPE")));
			}
			data.put("CREDITCARDS", cards);
			data.put("CRDMACHINES", machines);
			data.put("ROOMS", rooms);
			reply.put("success", true);
			reply.put("warning", "");
			reply.put("data", data);
			return;
		}
		case "LIST_TIPS_FOR_CANCEL": {
			List<Object> rows = new ArrayList<>();
			List<Tip> mine = new ArrayList<>();
			for (Tip t : tips)
				if (!t.cancelled && t.waiter == i(num(c.get("waiter"))))
					mine.add(t);
			mine.sort((a, b) -> a.time.equals(b.time) ? b.pay - a.pay : b.time.compareTo(a.time));
			for (Tip t : mine.subList(0, Math.min(10, mine.size()))) {
				Map<String, String> table = table(t.table);
				Map<String, String> s = find("STAY", "TRDR", String.valueOf(t.trdr));
				rows.add(jrow("CCCHRORDER", t.order, "CCCHRORDERPAY", t.pay, "TRNDATE", TS.format(t.time),
						"CCCHRTRAPEZI", t.table, "TRAPEZI", table == null ? "" : table.get("CODE"), "TRAPEZINAME",
						table == null ? "" : table.get("NAME"), "TIPCCCHRWAITER", t.waiter, "WAITERNAME",
						name("WAITER", t.waiter), "TIPVAL", t.amount, "CCCHRTIPMETHOD", t.method, "CC",
						name("CREDITCARDS", t.card), "CM", name("CRDMACHINE", t.machine), "ROOMCODE",
						s == null ? "" : room(s).get("CODE"), "ROOMNAME",
						s == null ? "" : name("CCCBLOCK", i(room(s).get("CCCBLOCK"))), "TNAME",
						s == null ? "" : s.get("NAME")));
			}
			Map<String, Object> data = new LinkedHashMap<>();
			data.put("rows", rows);
			reply.put("success", true);
			reply.put("data", data);
			return;
		}
		case "addTip": {
			Tip t = new Tip();
			t.order = i(num(c.get("orderID")));
			t.amount = d(num(c.get("amount")));
			t.method = i(num(c.get("method")));
			t.card = i(num(c.get("creditcards")));
			t.machine = i(num(c.get("crdmachine")));
			t.trdr = i(num(c.get("trdr")));
			t.room = i(num(c.get("room")));
			t.waiter = i(num(c.get("waiter")));
			Order o = t.order > 0 ? order(t.order) : lastOrder(i(num(c.get("trapezi"))));
			String error = o == null ? "Δεν βρέθηκε η παραγγελία " + t.order
					: t.amount <= 0 ? "Λάθος ποσό φιλοδωρήματος"
					: t.method == 2 && (t.card == 0 || find("CREDITCARDS", "CREDITCARDS", String.valueOf(t.card)) == null)
							? "Δεν επιλέχθηκε κάρτα"
					: t.method == 9 && find("STAY", "TRDR", String.valueOf(t.trdr)) == null ? "Δεν επιλέχθηκε δωμάτιο"
					: !Arrays.asList(1, 2, 9).contains(t.method) ? "Άγνωστος τρόπος πληρωμής" : "";
			if (!error.isEmpty()) {
				reply.put("error", error);
				return;
			}
			t.order = o.id;
			t.table = o.table;
			t.pay = nextPay++;
			t.time = LocalDateTime.now();
			if (t.method == 9)
				folioBalance.merge(t.trdr, t.amount, Double::sum);
			tips.add(t);
			reply.put("success", true);
			reply.put("warning", "");
			return;
		}
		case "cancelTip": {
			Tip tip = null;
			for (Tip t : tips)
				if (!t.cancelled && t.order == i(num(c.get("orderID"))) && t.pay == i(num(c.get("orderpay"))))
					tip = t;
			if (tip == null)
				reply.put("error", "Δεν βρέθηκε το φιλοδώρημα");
			else if (str(c.get("cancelRemark")).trim().isEmpty())
				reply.put("error", "Λείπει η αιτία ακύρωσης");
			else {
				tip.cancelled = true;
				if (tip.method == 9)
					folioBalance.merge(tip.trdr, -tip.amount, Double::sum);
				reply.put("success", true);
			}
			return;
		}
		default:
			reply.put("error", "Άγνωστη εντολή " + action);
		}
	}

	// ---------------------------------------------------------------- data helpers

	private List<Map<String, String>> all(String table) {
		return data.getOrDefault(table, new ArrayList<>());
	}

	private Map<String, String> find(String table, String key, String value) {
		for (Map<String, String> r : all(table))
			if (r.get(key).equals(value))
				return r;
		return null;
	}

	private String name(String table, int id) {
		Map<String, String> r = find(table, table, String.valueOf(id));
		return r == null ? "" : r.get("NAME");
	}

	private Map<String, String> table(int id) {
		return find("TRAPEZI", "TRAPEZI", String.valueOf(id));
	}

	private Map<String, String> mtrl(int id) {
		return find("MTRL", "MTRL", String.valueOf(id));
	}

	private Map<String, String> room(Map<String, String> stay) {
		return find("ROOM", "CCCROOM", stay.get("CCCROOM"));
	}

	private List<Map<String, String>> groups(int posto) {
		List<Map<String, String>> g = new ArrayList<>();
		for (Map<String, String> r : all("PRICELISTGROUP"))
			if (Arrays.asList(r.get("postos").split(" ")).contains(String.valueOf(posto)))
				g.add(r);
		return g;
	}

	private LocalDate arrive(Map<String, String> stay) {
		return today.plusDays(i(stay.get("arrive")));
	}

	private LocalDate depart(Map<String, String> stay) {
		return today.plusDays(i(stay.get("depart")));
	}

	/** A stay in the hotel today (status 10 or 20, or 30 checking out today). */
	private boolean inHouse(Map<String, String> stay) {
		int status = i(stay.get("STATUS"));
		return !today.isBefore(arrive(stay)) && !today.isAfter(depart(stay))
				&& (status == 10 || status == 20 || status == 30 && today.equals(depart(stay)));
	}

	private Order order(int id) {
		for (Order o : orders)
			if (o.id == id)
				return o;
		return null;
	}

	private Order lastOrder(int table) {
		Order last = null;
		for (Order o : orders)
			if (o.table == table)
				last = o;
		return last;
	}

	private Order openOrder(int table) {
		for (Order o : orders)
			if (o.table == table && o.open())
				return o;
		return null;
	}

	// The order a command names, while it is open on that table; else the table's open order;
	// else a new one.
	private Order tableOrder(int id, Map<String, String> table, int waiter) {
		Order o = order(id);
		if (o == null || !o.open() || o.table != i(table.get("TRAPEZI")))
			o = openOrder(i(table.get("TRAPEZI")));
		if (o == null) {
			o = new Order();
			o.id = nextOrder++;
			o.table = i(table.get("TRAPEZI"));
			o.posto = i(table.get("posto"));
			o.waiter = waiter;
			orders.add(o);
		}
		return o;
	}

	// ---------------------------------------------------------------- formats

	private static List<Element> children(Element e) {
		List<Element> l = new ArrayList<>();
		NodeList nl = e.getChildNodes();
		for (int k = 0; k < nl.getLength(); k++)
			if (nl.item(k).getNodeType() == Node.ELEMENT_NODE)
				l.add((Element) nl.item(k));
		return l;
	}

	private static Map<String, String> attributes(Element e) {
		Map<String, String> m = new LinkedHashMap<>();
		NamedNodeMap a = e.getAttributes();
		for (int k = 0; k < a.getLength(); k++)
			m.put(a.item(k).getNodeName(), a.item(k).getNodeValue());
		return m;
	}

	/** A data row as served: its upper-case attributes. */
	private static Map<String, String> served(Map<String, String> r) {
		Map<String, String> m = new LinkedHashMap<>();
		r.forEach((k, v) -> {
			if (!k.equals(k.toLowerCase(Locale.ROOT)))
				m.put(k, v);
		});
		return m;
	}

	private static Map<String, String> row(Object... kv) {
		Map<String, String> m = new LinkedHashMap<>();
		for (int k = 0; k < kv.length; k += 2)
			m.put(kv[k].toString(), kv[k + 1] == null ? "" : kv[k + 1].toString());
		return m;
	}

	private static Map<String, Object> jrow(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int k = 0; k < kv.length; k += 2)
			m.put(kv[k].toString(), kv[k + 1] == null ? "" : kv[k + 1]);
		return m;
	}

	/** Time attributes of the data file: "-N", N minutes before now. */
	private static LocalDateTime when(String t, LocalDateTime now) {
		return now.minusMinutes(Long.parseLong(t.substring(1))).withNano(0);
	}

	private static Reply text(String s) {
		return new Reply(s.getBytes(GREEK), "text/plain; charset=ISO-8859-7");
	}

	/** ROW documents in ISO-8859-7 with the XML declaration; characters outside it as references. */
	private static Reply xml(List<Map<String, String>> rows) {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-7\"?>\n<ROWS>\n");
		CharsetEncoder enc = GREEK.newEncoder();
		for (Map<String, String> r : rows) {
			b.append("<ROW");
			r.forEach((k, v) -> {
				b.append(' ').append(k).append("=\"");
				v.codePoints().forEach(c -> {
					if (c == '&' || c == '<' || c == '>' || c == '"' || c < 0x20 || c > 0xffff || !enc.canEncode((char) c))
						b.append("&#").append(c).append(';');
					else
						b.append((char) c);
				});
				b.append('"');
			});
			b.append("/>\n");
		}
		b.append("</ROWS>");
		return new Reply(b.toString().getBytes(GREEK), "text/xml; charset=ISO-8859-7");
	}

	private static Map<String, String> parse(String s, Charset cs) {
		Map<String, String> m = new LinkedHashMap<>();
		if (s == null || s.isEmpty())
			return m;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			m.put(decode(k, cs), decode(v, cs));
		}
		return m;
	}

	private static String decode(String s, Charset cs) {
		try {
			return URLDecoder.decode(s, cs);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	static int i(String s) {
		if (s == null || s.trim().isEmpty() || s.equals("null"))
			return 0;
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return (int) d(s);
		}
	}

	static double d(String s) {
		if (s == null || s.trim().isEmpty() || s.equals("null"))
			return 0;
		return Double.parseDouble(s.trim().replace(',', '.'));
	}

	private static String str(Object o) {
		return o == null ? "" : o.toString();
	}

	/** JSON values as text: whole numbers without ".0". */
	private static String num(Object o) {
		if (o instanceof Double)
			return BigDecimal.valueOf((Double) o).stripTrailingZeros().toPlainString();
		return str(o);
	}

	private static String money(double v) {
		return String.format(Locale.ROOT, "%.2f", v);
	}

	private static double round2(double v) {
		return Math.round(v * 100.0) / 100.0;
	}
}
