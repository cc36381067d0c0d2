// Stand-in for the game's server (http://www.game-server.example/j2me/*.ashx), for running the game
// in MicroEmulator: not the real server. A small HTTP server on 127.0.0.1 that the game reaches
// through the JVM's proxy setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>), so the
// request line holds the absolute URL and the path is /j2me/<Name>.ashx. It keeps accounts,
// messages, duel entries, duels and rankings in memory only. Bodies and answers are UTF-8
// "key=value" lines (a backslash escapes a newline as \n and itself as \\); every answer has ok=1,
// or ok=0 and error=<text for the player>. Nothing is paid here: the game's paid texts are refused
// by the SMS stand-in, so the subscription and the result notifications are never bought.
// Run: java -cp target/classes gameserver.GameServer [port]  (0 or none: any free port; it prints the port)
package gameserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class GameServer implements HttpHandler {

	static final long DAY = 86400000L;

	// a new account may chat for a week before it needs the subscription
	static final long TRIAL = 7 * DAY;

	static class Account {
		int id, car = -1, lans, pic, offlineWins, wins, losses, draws;
		String phone, password, nick;
		long birth, won, lost, subscription;
		boolean male;
		Entry entry;
		Duel result; // a duel on this account's entry that it has not seen yet

		String label() {
			return nick != null ? nick : "..." + phone.substring(phone.length() - 3);
		}
	}

	static class Message {
		Account from, to;
		String text;
		long time;
		boolean read, hiddenFrom, hiddenTo;
	}

	// one side of a duel: the car and how it is driven
	static class Side {
		String cars, colors, targets, holds, banner;
		int delay, start;
	}

	static class Entry {
		Account who;
		int distance, stake; // distance -1: any
		int[] times; // ms per distance, -1: not run
		Side side;
	}

	static class Duel {
		Account entrant, rival;
		Side entrantSide, rivalSide;
		int distance, stake, entrantTime, rivalTime, result; // result: 0 draw, 1 entrant won, 2 rival won
	}

	private final Vector accounts = new Vector(), messages = new Vector(), entries = new Vector(), duels = new Vector();
	private HttpServer http;

	/** Starts a server on 127.0.0.1 at the port (0: any free port); port() tells which. */
	public static GameServer start(int port) throws IOException {
		GameServer server = new GameServer();
		server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.http.createContext("/j2me/", server);
		server.http.start();
		return server;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		GameServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Game server stand-in on 127.0.0.1:" + server.port() + "; run the game with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="
				+ server.port());
	}

	public void handle(HttpExchange exchange) throws IOException {
		Hashtable request = new Hashtable();
		StringBuffer answer = new StringBuffer();
		try {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n; (n = in.read(buf)) > 0;)
				bytes.write(buf, 0, n);
			parse(new String(bytes.toByteArray(), "UTF-8"), request);
			String path = exchange.getRequestURI().getPath();
			String name = path.substring(path.lastIndexOf('/') + 1);
			if (name.endsWith(".ashx"))
				name = name.substring(0, name.length() - 5);
			synchronized (this) {
				answer(name, request, answer);
			}
		} catch (RuntimeException e) {
			answer.setLength(0);
			no(answer, "Serwer nie zrozumiał zapytania.");
		}
		byte[] body = answer.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private void answer(String name, Hashtable r, StringBuffer a) {
		if (name.equals("AccountLogin") || name.equals("AccountCreate")) {
			account(name.equals("AccountCreate"), r, a);
			return;
		}
		Account me = find(get(r, "phone"));
		if (me != null && !me.password.equals(get(r, "password")))
			me = null;
		if (me == null && !name.equals("Ranking") && !name.equals("DuelRecent")) {
			no(a, "Zaloguj się ponownie: numer albo hasło się nie zgadzają.");
			return;
		}
		if (me != null)
			profile(me, r);
		if (name.equals("AccountNickname"))
			nickname(me, r, a);
		else if (name.equals("MessageFindRecipient"))
			findRecipient(me, r, a);
		else if (name.equals("MessageSend"))
			send(me, r, a);
		else if (name.equals("MessageList"))
			conversations(me, r, a);
		else if (name.equals("MessageConversation"))
			conversation(me, r, a);
		else if (name.equals("MessageDelete")) {
			Account other = byId(num(r, "with"));
			for (int i = 0; i < messages.size(); i++) {
				Message m = (Message) messages.elementAt(i);
				if (m.from == me && m.to == other)
					m.hiddenFrom = true;
				if (m.to == me && m.from == other)
					m.hiddenTo = true;
			}
			a.append("ok=1\n");
		} else if (name.equals("Subscription") || name.equals("DuelNotifications")) {
			a.append("ok=1\n");
		} else if (name.equals("DuelParticipate"))
			participate(me, r, a);
		else if (name.equals("DuelResult")) {
			if (me.result != null) {
				a.append("ok=1\n");
				duel(me.result, true, a);
				me.result = null;
			} else if (me.entry != null)
				a.append("ok=1\nwaiting=1\n");
			else
				no(a, "Nie czekasz na żadną walkę.");
		} else if (name.equals("DuelWithdraw")) {
			if (me.entry == null) {
				no(a, "Nie czekasz na żadną walkę.");
				return;
			}
			a.append("ok=1\nstake=").append(me.entry.stake).append('\n');
			entries.removeElement(me.entry);
			me.entry = null;
		} else if (name.equals("DuelList"))
			rivals(me, r, a);
		else if (name.equals("DuelChallenge"))
			challenge(me, r, a);
		else if (name.equals("Ranking"))
			ranking(me, num(r, "type"), a);
		else if (name.equals("DuelRecent"))
			recent(a);
		else {
			no(a, "Nieznane zapytanie " + name + ".");
			return;
		}
		if (a.toString().startsWith("ok=1") && me != null)
			status(me, a);
	}

	/** Logs in, or creates the account; an unknown number at login answers unknown=1. */
	private void account(boolean create, Hashtable r, StringBuffer a) {
		String phone = get(r, "phone"), password = get(r, "password");
		Account me = find(phone);
		if (phone == null || password == null || password.length() < 6)
			no(a, "Podaj numer telefonu i hasło (przynajmniej 6 znaków).");
		else if (create && me != null)
			no(a, "Konto z tym numerem już istnieje, zaloguj się.");
		else if (!create && me == null)
			a.append("ok=0\nunknown=1\nerror=").append(esc("Nie ma konta z numerem " + phone + ".")).append('\n');
		else if (!create && !me.password.equals(password))
			no(a, "Złe hasło, spróbuj jeszcze raz.");
		else {
			if (create) {
				me = new Account();
				me.id = accounts.size() + 1;
				me.phone = phone;
				me.password = password;
				me.birth = Long.parseLong(get(r, "birth"));
				me.male = "1".equals(get(r, "male"));
				me.subscription = System.currentTimeMillis() + TRIAL;
				accounts.addElement(me);
			}
			profile(me, r);
			a.append("ok=1\n");
			status(me, a);
		}
	}

	/** What every answer to a player says about the account. */
	private void status(Account me, StringBuffer a) {
		int unread = 0;
		for (int i = 0; i < messages.size(); i++) {
			Message m = (Message) messages.elementAt(i);
			if (m.to == me && !m.read && !m.hiddenTo)
				unread++;
		}
		a.append("membership=").append(me.id).append("\nnickname=").append(esc(me.nick == null ? "" : me.nick)).append("\nwins=")
				.append(me.wins).append("\nlosses=").append(me.losses).append("\ndraws=").append(me.draws).append("\nwon=").append(me.won)
				.append("\nlost=").append(me.lost).append("\nwaiting=").append(me.entry != null || me.result != null ? 1 : 0)
				.append("\nbet=").append(me.entry != null ? me.entry.stake : me.result != null ? me.result.stake : 0).append("\nunread=")
				.append(unread).append("\nsubscription=").append(Math.max(0, me.subscription - System.currentTimeMillis()))
				.append("\nnotifications=0\n");
	}

	/** The player's figures that the rankings and lists show come with the requests. */
	private void profile(Account me, Hashtable r) {
		if (get(r, "car") != null) {
			me.car = num(r, "car");
			me.lans = num(r, "lans");
			me.pic = num(r, "pic");
			me.offlineWins = num(r, "wins");
		}
	}

	private void nickname(Account me, Hashtable r, StringBuffer a) {
		String nick = get(r, "nick");
		if (nick == null || nick.length() < 4 || nick.length() > 12) {
			no(a, "Ksywa musi mieć od 4 do 12 znaków.");
			return;
		}
		for (int i = 0; i < accounts.size(); i++) {
			Account other = (Account) accounts.elementAt(i);
			if (other != me && other.nick != null && other.nick.equalsIgnoreCase(nick)) {
				no(a, "Ksywa " + nick + " jest już zajęta, wybierz inną.");
				return;
			}
		}
		me.nick = nick;
		a.append("ok=1\n");
	}

	private void findRecipient(Account me, Hashtable r, StringBuffer a) {
		String nick = get(r, "nick").toLowerCase();
		int n = 0;
		StringBuffer list = new StringBuffer();
		for (int i = 0; i < accounts.size() && n < 20; i++) {
			Account other = (Account) accounts.elementAt(i);
			if (other != me && other.nick != null && other.car >= 0 && other.nick.toLowerCase().indexOf(nick) >= 0) {
				list.append("nick.").append(n).append('=').append(esc(other.nick)).append("\ndigits.").append(n).append('=')
						.append(other.phone.substring(other.phone.length() - 3)).append("\ncar.").append(n).append('=').append(other.car)
						.append("\nlans.").append(n).append('=').append(other.lans).append("\npic.").append(n).append('=').append(other.pic)
						.append('\n');
				n++;
			}
		}
		a.append("ok=1\nn=").append(n).append('\n').append(list);
	}

	private void send(Account me, Hashtable r, StringBuffer a) {
		Account to = get(r, "toId") != null ? byId(num(r, "toId")) : get(r, "toPhone") != null ? find(get(r, "toPhone")) : null;
		for (int i = 0; to == null && get(r, "to") != null && i < accounts.size(); i++) {
			Account other = (Account) accounts.elementAt(i);
			if (other.nick != null && other.nick.equalsIgnoreCase(get(r, "to")))
				to = other;
		}
		String text = get(r, "text");
		if (me.subscription < System.currentTimeMillis())
			no(a, "Twój abonament na rozmowy wygasł, przedłuż go w menu Abonament.");
		else if (to == null)
			no(a, "Nie ma takiego gracza" + (get(r, "toPhone") != null ? " z numerem " + get(r, "toPhone") : "") + ".");
		else if (to == me)
			no(a, "Nie możesz pisać do siebie.");
		else if (text == null || text.length() == 0 || text.length() > 250)
			no(a, "Wiadomość nie może być pusta i nie może mieć więcej niż 250 znaków.");
		else {
			Message m = new Message();
			m.from = me;
			m.to = to;
			m.text = text;
			m.time = System.currentTimeMillis();
			messages.addElement(m);
			a.append("ok=1\n");
		}
	}

	/** The account's conversations, the latest first: the first count of them. */
	private void conversations(Account me, Hashtable r, StringBuffer a) {
		Vector others = new Vector();
		for (int i = messages.size() - 1; i >= 0; i--) {
			Message m = (Message) messages.elementAt(i);
			Account other = m.from == me && !m.hiddenFrom ? m.to : m.to == me && !m.hiddenTo ? m.from : null;
			if (other != null && !others.contains(other))
				others.addElement(other);
		}
		int count = Math.min(num(r, "count"), others.size());
		a.append("ok=1\nn=").append(count).append("\nmore=").append(others.size() > count ? 1 : 0).append('\n');
		for (int k = 0; k < count; k++) {
			Account other = (Account) others.elementAt(k);
			Message last = null;
			boolean unread = false;
			for (int i = 0; i < messages.size(); i++) {
				Message m = (Message) messages.elementAt(i);
				if (m.from == me && m.to == other && !m.hiddenFrom || m.to == me && m.from == other && !m.hiddenTo) {
					last = m;
					unread |= m.to == me && !m.read;
				}
			}
			a.append("id.").append(k).append('=').append(other.id).append("\nname.").append(k).append('=').append(esc(other.label()))
					.append("\ntext.").append(k).append('=').append(esc(last.text)).append("\nnew.").append(k).append('=')
					.append(unread ? 1 : 0).append('\n');
		}
	}

	/** The last count messages with one player, the oldest first; the incoming ones are read now. */
	private void conversation(Account me, Hashtable r, StringBuffer a) {
		Account other = byId(num(r, "with"));
		Vector talk = new Vector();
		for (int i = 0; i < messages.size(); i++) {
			Message m = (Message) messages.elementAt(i);
			if (m.from == me && m.to == other && !m.hiddenFrom || m.to == me && m.from == other && !m.hiddenTo)
				talk.addElement(m);
		}
		int first = Math.max(0, talk.size() - num(r, "count"));
		a.append("ok=1\ntotal=").append(talk.size()).append("\nn=").append(talk.size() - first).append('\n');
		for (int i = first; i < talk.size(); i++) {
			Message m = (Message) talk.elementAt(i);
			a.append("text.").append(i - first).append('=').append(esc(m.text)).append("\ntime.").append(i - first).append('=')
					.append(m.time).append("\nout.").append(i - first).append('=').append(m.from == me ? 1 : 0).append('\n');
			if (m.to == me)
				m.read = true;
		}
	}

	private void participate(Account me, Hashtable r, StringBuffer a) {
		if (me.entry != null || me.result != null) {
			no(a, "Już czekasz na rywala, najpierw sprawdź wynik walki.");
			return;
		}
		Entry e = new Entry();
		e.who = me;
		e.distance = num(r, "distance");
		e.stake = Math.max(0, num(r, "stake"));
		e.times = ints(get(r, "times"));
		e.side = side(r);
		me.entry = e;
		entries.addElement(e);
		a.append("ok=1\n");
	}

	private Side side(Hashtable r) {
		Side s = new Side();
		s.cars = get(r, "cars");
		s.colors = get(r, "colors");
		s.targets = get(r, "targets");
		s.holds = get(r, "holds");
		s.delay = num(r, "delay");
		s.start = num(r, "start");
		s.banner = get(r, "banner");
		return s;
	}

	/** The entries of others on the distance (-1: all), with how strong each entrant looks. */
	private void rivals(Account me, Hashtable r, StringBuffer a) {
		int distance = num(r, "distance"), n = 0;
		StringBuffer list = new StringBuffer();
		for (int i = 0; i < entries.size(); i++) {
			Entry e = (Entry) entries.elementAt(i);
			if (e.who == me || distance != -1 && e.distance != -1 && e.distance != distance)
				continue;
			int lead = e.who.wins - e.who.losses - me.wins + me.losses;
			list.append("id.").append(n).append('=').append(e.who.id).append("\nnick.").append(n).append('=').append(esc(e.who.label()))
					.append("\ncar.").append(n).append('=').append(e.who.car).append("\ndistance.").append(n).append('=').append(e.distance)
					.append("\nlans.").append(n).append('=').append(e.who.lans).append("\npic.").append(n).append('=').append(e.who.pic)
					.append("\nstake.").append(n).append('=').append(e.stake).append("\nlevel.").append(n).append('=')
					.append(lead <= -3 ? 1 : lead >= 3 ? 2 : 0).append('\n');
			n++;
		}
		a.append("ok=1\nn=").append(n).append('\n').append(list);
	}

	/** The rival races an entry: the shorter time on the distance wins; the stake goes to the winner. */
	private void challenge(Account me, Hashtable r, StringBuffer a) {
		Account entrant = byId(num(r, "id"));
		Entry e = entrant == null ? null : entrant.entry;
		int distance = num(r, "distance");
		if (e == null) {
			no(a, "Ten rywal już się z kimś ściga, odśwież listę.");
			return;
		}
		if (distance < 0 || distance >= e.times.length || e.times[distance] < 0 || e.distance != -1 && e.distance != distance) {
			no(a, "Ten rywal nie ściga się na tym dystansie.");
			return;
		}
		Duel d = new Duel();
		d.entrant = entrant;
		d.rival = me;
		d.entrantSide = e.side;
		d.rivalSide = side(r);
		d.distance = distance;
		d.stake = e.stake;
		d.entrantTime = e.times[distance];
		d.rivalTime = num(r, "time");
		d.result = d.entrantTime == d.rivalTime ? 0 : d.entrantTime < d.rivalTime ? 1 : 2;
		entries.removeElement(e);
		entrant.entry = null;
		entrant.result = d;
		duels.addElement(d);
		if (d.result == 0) {
			entrant.draws++;
			me.draws++;
		} else {
			Account winner = d.result == 1 ? entrant : me, loser = d.result == 1 ? me : entrant;
			winner.wins++;
			winner.won += d.stake;
			loser.losses++;
			loser.lost += d.stake;
		}
		a.append("ok=1\n");
		duel(d, false, a);
	}

	/** A duel as one of its two players sees it: the result, and both sides for the replay. */
	private void duel(Duel d, boolean entrant, StringBuffer a) {
		Side me = entrant ? d.entrantSide : d.rivalSide, rival = entrant ? d.rivalSide : d.entrantSide;
		a.append("entrant=").append(entrant ? 1 : 0).append("\nresult=").append(d.result == 0 ? 2 : (d.result == 1) == entrant ? 0 : 1)
				.append("\nrival=").append(esc((entrant ? d.rival : d.entrant).label())).append("\ndistance=").append(d.distance)
				.append("\nstake=").append(d.stake).append("\nmytime=").append(entrant ? d.entrantTime : d.rivalTime).append("\nrivaltime=")
				.append(entrant ? d.rivalTime : d.entrantTime).append('\n');
		if (rival.banner != null)
			a.append("banner=").append(esc(rival.banner)).append('\n');
		side("me.", me, a);
		side("rival.", rival, a);
	}

	private void side(String prefix, Side s, StringBuffer a) {
		a.append(prefix).append("cars=").append(s.cars).append('\n').append(prefix).append("colors=").append(s.colors).append('\n')
				.append(prefix).append("targets=").append(s.targets).append('\n').append(prefix).append("holds=").append(s.holds)
				.append('\n').append(prefix).append("delay=").append(s.delay).append('\n').append(prefix).append("start=").append(s.start)
				.append('\n');
	}

	/** Type 1: the share of wins (x10000), 2: wins less losses, 3: the races off the net; the top ten. */
	private void ranking(Account me, int type, StringBuffer a) {
		Vector sorted = new Vector();
		for (int i = 0; i < accounts.size(); i++) {
			Account p = (Account) accounts.elementAt(i);
			if (p.car < 0)
				continue;
			int k = 0;
			while (k < sorted.size() && score((Account) sorted.elementAt(k), type) >= score(p, type))
				k++;
			sorted.insertElementAt(p, k);
		}
		int n = Math.min(10, sorted.size());
		a.append("ok=1\ntype=").append(type).append("\nn=").append(n).append("\nrank=").append(sorted.indexOf(me) + 1).append('\n');
		for (int k = 0; k < n; k++) {
			Account p = (Account) sorted.elementAt(k);
			a.append("nick.").append(k).append('=').append(esc(p.label())).append("\nscore.").append(k).append('=').append(score(p, type))
					.append('\n');
			player("", k, p, a);
		}
	}

	private static int score(Account p, int type) {
		int played = p.wins + p.losses + p.draws;
		return type == 1 ? (played == 0 ? 0 : p.wins * 10000 / played) : type == 2 ? p.wins - p.losses : p.offlineWins;
	}

	private void player(String suffix, int k, Account p, StringBuffer a) {
		a.append("car").append(suffix).append('.').append(k).append('=').append(p.car).append("\nlans").append(suffix).append('.')
				.append(k).append('=').append(p.lans).append("\npic").append(suffix).append('.').append(k).append('=').append(p.pic)
				.append("\nwins").append(suffix).append('.').append(k).append('=').append(p.wins).append("\nlosses").append(suffix).append('.')
				.append(k).append('=').append(p.losses).append("\ndraws").append(suffix).append('.').append(k).append('=').append(p.draws)
				.append('\n');
	}

	/** The last ten duels, the latest first. */
	private void recent(StringBuffer a) {
		int n = Math.min(10, duels.size());
		a.append("ok=1\nn=").append(n).append('\n');
		for (int k = 0; k < n; k++) {
			Duel d = (Duel) duels.elementAt(duels.size() - 1 - k);
			a.append("result.").append(k).append('=').append(d.result).append("\nnick1.").append(k).append('=').append(esc(d.entrant.label()))
					.append("\nnick2.").append(k).append('=').append(esc(d.rival.label())).append('\n');
			player("1", k, d.entrant, a);
			player("2", k, d.rival, a);
		}
	}

	private Account find(String phone) {
		for (int i = 0; phone != null && i < accounts.size(); i++)
			if (((Account) accounts.elementAt(i)).phone.equals(phone))
				return (Account) accounts.elementAt(i);
		return null;
	}

	private Account byId(int id) {
		return id >= 1 && id <= accounts.size() ? (Account) accounts.elementAt(id - 1) : null;
	}

	private static void no(StringBuffer a, String error) {
		a.append("ok=0\nerror=").append(esc(error)).append('\n');
	}

	private static String get(Hashtable r, String key) {
		return (String) r.get(key);
	}

	private static int num(Hashtable r, String key) {
		String v = get(r, key);
		return v == null || v.length() == 0 ? 0 : Integer.parseInt(v);
	}

	private static int[] ints(String list) {
		String[] w = list == null || list.length() == 0 ? new String[0] : list.split(",");
		int[] v = new int[w.length];
		for (int i = 0; i < w.length; i++)
			v[i] = Integer.parseInt(w[i]);
		return v;
	}

	private static void parse(String text, Hashtable into) {
		String[] lines = text.split("\n");
		for (int i = 0; i < lines.length; i++) {
			int eq = lines[i].indexOf('=');
			if (eq > 0)
				into.put(lines[i].substring(0, eq), unesc(lines[i].substring(eq + 1)));
		}
	}

	private static String esc(String s) {
		return s.replace("\\", "\\\\").replace("\r", "").replace("\n", "\\n");
	}

	private static String unesc(String s) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length())
				b.append(s.charAt(++i) == 'n' ? '\n' : s.charAt(i));
			else
				b.append(c);
		}
		return b.toString();
	}
}
