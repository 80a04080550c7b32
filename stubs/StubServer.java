import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the game's login server and game server, which can't be had. It is not the real server: a plain
 * replacement written from the client's own protocol code (GameApp, ServerConnection, NetworkClient), keeping all
 * state in memory, so that the client can be run and tested on this machine.
 *
 * Transports, both on loopback:
 * - socket (client network mode 0): two TCP connections paired by the session id each opens with; frames are
 *   writeUTF strings, every frame after the first XOR-ed with the player slot. Login server and game server each
 *   have a port.
 * - HTTP (modes 1 and 2): one port serves the login server (path containing "xiimain") and the game server (any
 *   other path), directly or as the gateway (X-Online-Host header); framing as NetworkClient.buildPayload and
 *   handleResponse read and write it.
 *
 * Messages are logical strings: two command chars (cmd/10000, cmd%10000) and the payload. Modules register a
 * handler per client command number in HANDLERS.
 *
 * Usage: java StubServer [loginSocketPort gameSocketPort httpPort]   (defaults 11200 11201 11202)
 */
public class StubServer {
	static final char FE = '\ufffe', FF = '\uffff';

	interface Handler {
		void handle(Player p, String data) throws Exception;
	}

	static final Map<Integer, Handler> HANDLERS = new HashMap<Integer, Handler>();
	static final Random RANDOM = new Random();
	static final Object LOCK = new Object();

	/** accounts: name -> {password, nickname, sex, club[, avatar]} */
	static final Map<String, String[]> ACCOUNTS = new LinkedHashMap<String, String[]>();
	/** players on the game server */
	static final List<Player> PLAYERS = new ArrayList<Player>();
	/** rooms by room id */
	static final Map<Integer, Room> ROOMS = new LinkedHashMap<Integer, Room>();

	static int loginSocketPort = 11200, gameSocketPort = 11201, httpPort = 11202;
	static final int HEADPIC_VERSION = 1, GAMEICON_VERSION = 1;
	/** a blank PNG, as chars 0..255 */
	static final String BLANK_PNG = blankPng();
	/** the six games: id (the x of 14x000) -> seats per table */
	static final int[] GAME_SEATS = { 2, 2, 2, 3, 2, 2 };
	static final String[] GAME_NAMES = { "Tetris", "Match-three", "Link-up", "Cards", "Bubbles", "Snake" };

	private static final List<ServerSocket> SOCKETS = new ArrayList<ServerSocket>();
	private static HttpServer http;

	/** One connected client, on the login server or on the game server. */
	abstract static class Player {
		final boolean game;
		final char slot = (char) (1 + RANDOM.nextInt(999));
		boolean first = true, closed;
		String account, nickname = "", club = "", sex = "";
		int points = 1000, games, wins, losses, credits = 100;
		Room room;
		int seat = -1;
		boolean ready;
		Object gameState; // a game module's per-player state

		Player(boolean game) {
			this.game = game;
		}

		/** sends one logical message (command + payload) */
		final void send(int cmd, String payload) {
			String msg = cmd(cmd) + payload;
			synchronized (this) {
				if (closed) {
					return;
				}
				if (!first) {
					msg = xor(msg, slot);
				}
				first = false;
				deliver(msg);
			}
		}

		abstract void deliver(String wireMessage);

		abstract void close();

		void opened() {
			if (game) {
				synchronized (LOCK) {
					PLAYERS.add(this);
				}
				send(981, "" + slot + FE + roomList());
			} else {
				send(980, "" + slot + FE + (char) 0 + (char) 0 + (char) HEADPIC_VERSION + (char) GAMEICON_VERSION
						+ (char) 0 + serverList());
			}
		}

		/** the connection is gone */
		void gone() {
			synchronized (this) {
				if (closed) {
					return;
				}
				closed = true;
			}
			synchronized (LOCK) {
				PLAYERS.remove(this);
				if (room != null) {
					room.leave(this, true);
				}
			}
		}

		/** the seat record the client's fieldOf reads (23 fixed chars, then FE-separated fields) */
		String record() {
			return "" + (char) 0 + avatar() + (char) (ready ? 2 : 0) + (char) (room == null ? 0 : room.game)
					+ pair(games) + pair(wins) + (char) (games == 0 ? 0 : wins * 100 / games)
					+ (char) (games == 0 ? 0 : losses * 100 / games) + pair(points) + pair(0) + pair(0) + (char) 0 + FE
					+ nickname + FE + club + FE + sex + FE + "" + FE + (char) 0 + "";
		}

		String avatar() {
			String[] a = ACCOUNTS.get(account); // {.., avatar} when registered here
			return a != null && a.length > 4 ? a[4] : "\ufa00\ufa00\ufa00\ufa00\ufa00\ufa00\ufa00";
		}
	}

	/** A room of one game: tables of GAME_SEATS seats. */
	static class Room {
		final int id, game, tables = 6;
		final String name;
		final Player[] seats;
		final List<Player> inRoom = new ArrayList<Player>();

		Room(int id, int game, String name) {
			this.id = id;
			this.game = game;
			this.name = name;
			this.seats = new Player[tables * GAME_SEATS[game]];
		}

		int cols() {
			return GAME_SEATS[game];
		}

		/** roomData: prices, [cols][rows], then every seat ("0" empty or a record) ending with FF */
		String data() {
			StringBuilder sb = new StringBuilder();
			sb.append((char) 20).append((char) 100).append((char) 1).append((char) 2).append((char) 3).append((char) 1)
					.append((char) 5).append((char) 5).append((char) cols()).append((char) tables);
			for (Player p : seats) {
				sb.append(p == null ? "0" : p.record()).append(FF);
			}
			return sb.toString();
		}

		/** the players at the table of seat s */
		Player[] table(int s) {
			Player[] t = new Player[cols()];
			System.arraycopy(seats, s / cols() * cols(), t, 0, cols());
			return t;
		}

		void broadcast(int cmd, String payload) {
			for (Player q : new ArrayList<Player>(inRoom)) {
				q.send(cmd, payload);
			}
		}

		/** a player leaves the room (disconnect when lost is true) */
		void leave(Player p, boolean lost) {
			if (p.seat >= 0) {
				int s = p.seat;
				GameModule m = MODULES.get(game);
				if (m != null) {
					m.left(this, p, lost);
				}
				seats[s] = null;
				p.seat = -1;
				p.ready = false;
				broadcast(120200, (char) s + "0");
			}
			inRoom.remove(p);
			p.room = null;
		}
	}

	/** What a game adds: its start when every seat of a table is ready, and the cleanup when a player goes. */
	interface GameModule {
		void start(Room room, Player[] table);

		void left(Room room, Player p, boolean lost);
	}

	static final Map<Integer, GameModule> MODULES = new HashMap<Integer, GameModule>();

	// ---------------------------------------------------------------- data helpers

	static String cmd(int c) {
		return "" + (char) (c / 10000) + (char) (c % 10000);
	}

	static String pair(int v) {
		return "" + (char) (v / 10000) + (char) (v % 10000);
	}

	static String xor(String s, int key) {
		char[] c = s.toCharArray();
		for (int i = 0; i < c.length; i++) {
			c[i] ^= key;
		}
		return new String(c);
	}

	static String blankPng() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(1, 1, 2), "png", bos);
			return new String(bos.toByteArray(), "ISO-8859-1");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** the login server's list of game servers: this stand-in's own game ports */
	static String serverList() {
		return "" + (char) 1 + "game" + FE + "Stand-in" + (char) PLAYERS.size() + (char) 10 + FE + "127.0.0.1" + FE
				+ (char) 0 + (char) gameSocketPort + (char) httpPort + FF;
	}

	/** the game server's room list: per game a header and its rooms */
	static String roomList() {
		StringBuilder sb = new StringBuilder();
		sb.append((char) GAME_SEATS.length);
		for (int g = 0; g < GAME_SEATS.length; g++) {
			List<Room> rooms = new ArrayList<Room>();
			for (Room r : ROOMS.values()) {
				if (r.game == g) {
					rooms.add(r);
				}
			}
			sb.append((char) 0).append((char) g).append((char) PLAYERS.size()).append((char) rooms.size())
					.append(GAME_NAMES[g]).append(FE);
			for (Room r : rooms) {
				sb.append((char) r.id).append((char) 0).append((char) r.inRoom.size()).append((char) r.seats.length)
						.append((char) 0).append((char) 10).append((char) 0).append((char) 0).append(r.name).append(FE);
			}
			sb.append(FF);
		}
		return sb.toString();
	}

	/** the newest session of that nickname (an older one may not have noticed yet that its connection is gone) */
	static Player find(String nickname) {
		synchronized (LOCK) {
			for (int i = PLAYERS.size() - 1; i >= 0; i--) {
				if (nickname.equals(PLAYERS.get(i).nickname)) {
					return PLAYERS.get(i);
				}
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- dispatch

	static void dispatch(Player p, String msg) {
		if (msg.length() < 2) {
			return;
		}
		int c = msg.charAt(0) * 10000 + msg.charAt(1);
		Handler h = HANDLERS.get(c);
		if (h == null) {
			System.out.println("stub: no handler for " + c);
			return;
		}
		try {
			synchronized (LOCK) {
				h.handle(p, msg.substring(2));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ---------------------------------------------------------------- login and game-server entry

	static {
		ACCOUNTS.put("alice", new String[] { "alice1", "Alice", "f", "" });
		ACCOUNTS.put("bob", new String[] { "bob1", "Bob", "m", "" });
		ACCOUNTS.put("carol", new String[] { "carol1", "Carol", "f", "" });
		for (int g = 0; g < GAME_SEATS.length; g++) {
			ROOMS.put(g * 10 + 1, new Room(g * 10 + 1, g, GAME_NAMES[g] + " 1"));
		}
		// login: [version][client type] tips header [head version][icon version] FE name FE password
		HANDLERS.put(10000, new Handler() {
			public void handle(Player p, String d) {
				String[] f = d.split("\ufffe", -1);
				String[] a = ACCOUNTS.get(f[1]);
				if (a == null || !a[0].equals(f[2])) {
					p.send(110010, "Wrong name or password.");
					return;
				}
				p.account = f[1];
				p.send(110000, welcome(f[1], f[0]));
			}
		});
		// register: login's header FE account FE nickname FE password FE referrer FE [sex 1|2] + 6 avatar chars
		HANDLERS.put(11000, new Handler() {
			public void handle(Player p, String d) {
				String[] f = d.split("\ufffe", -1);
				if (ACCOUNTS.containsKey(f[1])) {
					p.send(111010, "Account name taken.");
					return;
				}
				for (String[] a : ACCOUNTS.values()) {
					if (a[1].equalsIgnoreCase(f[2])) {
						p.send(111010, "Nickname taken.");
						return;
					}
				}
				ACCOUNTS.put(f[1], new String[] { f[3], f[2], f[5].charAt(0) == 2 ? "f" : "m", "", f[5].substring(1) + '\ufa00' });
				p.account = f[1];
				p.send(111000, welcome(f[1], f[0]));
			}
		});
		// head picture / game icon update: [version][client type][head version][icon version]
		HANDLERS.put(19160, new Handler() {
			public void handle(Player p, String d) {
				p.send(19160, "" + (char) HEADPIC_VERSION + (char) GAMEICON_VERSION + (char) BLANK_PNG.length() + BLANK_PNG
						+ BLANK_PNG);
			}
		});
		// enter the game hall: [version][via HTTP] account FE ticket
		HANDLERS.put(20000, new Handler() {
			public void handle(Player p, String d) {
				p.account = d.substring(2, d.indexOf(FE));
				String[] a = ACCOUNTS.get(p.account);
				if (a == null) {
					p.send(120010, "Unknown account.");
					return;
				}
				p.nickname = a[1];
				p.sex = a[2];
				p.club = a[3];
				p.send(120000, p.club + FE + p.nickname + FE + p.club + FE + p.sex + FE + (char) 1
						+ p.avatar().substring(0, 6) + p.avatar().charAt(6) + pair(p.games) + pair(p.wins)
						+ pair(p.losses) + pair(p.points) + pair(0) + (char) 0 + pair(p.credits) + FE + (char) 0 + "");
				p.send(19200, pair(p.credits));
			}
		});
	}

	/** the answer to a login or registration (110000, 111000): ticket, PNG, tips */
	static String welcome(String account, String loginHead) {
		return "" + (char) 0 + (char) 0 + "ticket-" + account + FE + (char) BLANK_PNG.length() + BLANK_PNG + (char) 0
				+ tips(loginHead);
	}

	/** the tips that follow 110000: a two-char header, then tips each ending with FF; none when the client has them */
	static String tips(String loginHead) {
		String head = "01";
		if (loginHead.length() >= 4 && loginHead.substring(2, 4).equals(head)) {
			return "";
		}
		return head + "Tip: press 3 to go back." + FF + "Tip: ready up to start a game." + FF;
	}

	// ---------------------------------------------------------------- transports

	public static void main(String[] args) throws Exception {
		if (args.length == 3) {
			loginSocketPort = Integer.parseInt(args[0]);
			gameSocketPort = Integer.parseInt(args[1]);
			httpPort = Integer.parseInt(args[2]);
		}
		start();
		System.out.println("stand-in server: login socket " + loginSocketPort + ", game socket " + gameSocketPort
				+ ", http " + httpPort);
		Thread.sleep(Long.MAX_VALUE);
	}

	/** starts the three listeners (idempotent) */
	static synchronized void start() throws IOException {
		if (http != null) {
			return;
		}
		for (String module : new String[] { "StubHall", "StubChat", "StubTwoPlayerGames", "StubCardGame" }) {
			try {
				Class.forName(module); // its static block registers its handlers
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		listen(loginSocketPort, false);
		listen(gameSocketPort, true);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 20);
		http.createContext("/", StubServer::serveHttp);
		http.start();
	}

	private static void listen(int port, final boolean game) throws IOException {
		final ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		SOCKETS.add(ss);
		final Map<String, Socket> readers = new HashMap<String, Socket>();
		daemon(() -> {
			while (true) {
				final Socket s = ss.accept();
				final DataInputStream in = new DataInputStream(s.getInputStream());
				String id = in.readUTF(); // read here, in the order the connections came
				final Socket reader = readers.remove(id);
				if (reader == null) { // the first connection is the one the client reads
					readers.put(id, s);
					continue;
				}
				daemon(() -> {
					final DataOutputStream out = new DataOutputStream(reader.getOutputStream());
					final Socket r = reader;
					Player p = new Player(game) {
						void deliver(String m) {
							try {
								out.writeUTF(m);
								out.flush();
							} catch (IOException e) {
								close();
							}
						}

						void close() {
							try {
								r.close();
								s.close();
							} catch (IOException e) {
							}
						}
					};
					synchronized (LOCK) {
						p.opened();
					}
					try {
						while (true) {
							dispatch(p, xor(in.readUTF(), p.slot));
						}
					} catch (IOException e) {
						p.close();
						p.gone();
					}
				});
			}
		});
	}

	interface Task {
		void run() throws Exception;
	}

	static void daemon(final Task t) {
		Thread th = new Thread(() -> {
			try {
				t.run();
			} catch (IOException e) {
				// connection ended
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		th.setDaemon(true);
		th.start();
	}

	/** HTTP sessions by key */
	private static final Map<Integer, HttpPlayer> SESSIONS = new HashMap<Integer, HttpPlayer>();

	static class HttpPlayer extends Player {
		final int key = 10000 * (1 + RANDOM.nextInt(6000)) + RANDOM.nextInt(10000);
		final List<String> out = new ArrayList<String>();
		long lastSeen = System.currentTimeMillis();

		HttpPlayer(boolean game) {
			super(game);
		}

		void deliver(String m) {
			out.add(m);
		}

		void close() {
			closed = true;
		}
	}

	private static void serveHttp(HttpExchange ex) throws IOException {
		try {
			DataInputStream in = new DataInputStream(ex.getRequestBody());
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			char k0 = in.readChar(), k1 = in.readChar();
			boolean game = !ex.getRequestURI().getPath().contains("xiimain");
			StringBuilder r = new StringBuilder();
			if (k0 == 0xffff) { // first request: a new session, its first message in clear
				HttpPlayer p = new HttpPlayer(game);
				synchronized (SESSIONS) {
					SESSIONS.put(p.key, p);
				}
				synchronized (LOCK) {
					p.opened();
				}
				synchronized (p) {
					r.append(cmd(p.key)).append((char) 1).append((char) 0).append((char) 0).append((char) 0)
							.append(p.out.remove(0));
				}
				expire();
			} else {
				HttpPlayer p;
				synchronized (SESSIONS) {
					p = SESSIONS.get(k0 * 10000 + k1);
				}
				in.readChar(); // urgent flag
				in.readChar(); // messages the client received
				int n = in.readChar();
				if (p == null || p.closed) {
					r.append(k0).append(k1).append((char) 0).append((char) n).append((char) 0);
				} else {
					p.lastSeen = System.currentTimeMillis();
					for (int i = 0; i < n; i++) {
						dispatch(p, xor(in.readUTF(), p.slot));
					}
					synchronized (p) {
						r.append(k0).append(k1).append((char) 1).append((char) n).append((char) p.out.size());
						for (String m : p.out) {
							r.append((char) m.length()).append(m);
						}
						p.out.clear();
					}
				}
			}
			out.writeUTF(r.toString());
			byte[] b = bos.toByteArray();
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
		} catch (Exception e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	/** HTTP sessions that stopped polling are gone */
	private static void expire() {
		List<HttpPlayer> dead = new ArrayList<HttpPlayer>();
		synchronized (SESSIONS) {
			for (HttpPlayer p : SESSIONS.values()) {
				if (System.currentTimeMillis() - p.lastSeen > 30000) {
					dead.add(p);
				}
			}
			SESSIONS.values().removeAll(dead);
		}
		for (HttpPlayer p : dead) {
			p.gone();
		}
	}
}
