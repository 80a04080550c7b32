import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * STAND-IN module (see StubServer): chat, player lists, rankings, SMS answers, heart-beat. It works in the hall
 * (Player.room null) and in a room. Client command -> what the stand-in sends:
 * - 20550 / 20560 / 20570 [target][style] tag FF text, 20540 text: the chat line
 *   [target] + 7 avatar chars + [level colour] + [style] + "nick: text" as 120550 / 120560 / 120570 / 120540 to
 *   everyone on the game server (target 0, and 20540), the sender's club (1), the named player and the sender (2),
 *   or those at the sender's table, else in its room, else everyone (3, sent from a game). Prices: 20560 chatPriceC,
 *   20570 chatPriceB, 20540 chatPriceA, style > 0 adds stylePrice; taken from the credits, then 19200; too few credits: a 19210
 *   popup and no line. A private line to a player not on the server: a 19210 popup.
 * - 20530: 120530 [count] + (nickname FE)*, the players in the hall.
 * - 20580 [type]: 120580 [type] + (pair(value) [rank] nickname FE)*, the caller's own entry first, then the top ten;
 *   type 0 points, 1 minutes online (counted from when this module first saw the player), 2 games.
 * - 20590: 120590 the nicknames of the caller's club in the hall, each + FE, or "1" when none.
 * - 20620 (invite, invitePrice) / 20610 (recommend, recommendPrice) phone FE text: 120620 / 120610 "0" and 19200 with the credits
 *   taken when they suffice, else a reason. NO SMS is sent anywhere: this is no SMS gateway.
 * - 20010 heart-beat: no reply (counted in heartBeats).
 * Every 60 s each player in the hall gets 19200 (its credits), so that a quiet client hears the server within its
 * 120 s idle limit. Prices are those of the player's room (Room.data()), in the hall those of the first room.
 */
public class StubChat {
	static final char FE = StubServer.FE, FF = StubServer.FF;
	static int heartBeats;
	private static final Map<StubServer.Player, Long> SINCE = new WeakHashMap<StubServer.Player, Long>();

	static {
		for (final int c : new int[] { 20550, 20560, 20570, 20540 }) {
			StubServer.HANDLERS.put(c, (p, d) -> chat(p, c, d));
		}
		StubServer.HANDLERS.put(20530, (p, d) -> {
			StringBuilder sb = new StringBuilder();
			List<StubServer.Player> all = hall();
			for (StubServer.Player q : all) {
				sb.append(q.nickname).append(FE);
			}
			p.send(120530, (char) all.size() + sb.toString());
		});
		StubServer.HANDLERS.put(20580, (p, d) -> ranking(p, d.charAt(0)));
		StubServer.HANDLERS.put(20590, (p, d) -> {
			StringBuilder sb = new StringBuilder();
			for (StubServer.Player q : hall()) {
				if (!p.club.isEmpty() && p.club.equals(q.club)) {
					sb.append(q.nickname).append(FE);
				}
			}
			p.send(120590, sb.length() == 0 ? "1" : sb.toString());
		});
		StubServer.HANDLERS.put(20620, (p, d) -> sms(p, 120620, price(p, 7)));
		StubServer.HANDLERS.put(20610, (p, d) -> sms(p, 120610, price(p, 6)));
		StubServer.HANDLERS.put(20010, (p, d) -> heartBeats++);
		StubServer.daemon(() -> {
			while (true) {
				Thread.sleep(60000);
				synchronized (StubServer.LOCK) {
					for (StubServer.Player p : hall()) {
						p.send(19200, StubServer.pair(p.credits));
					}
				}
			}
		});
	}

	/** the players in the hall (entered the game server, in a room or not) */
	static List<StubServer.Player> hall() {
		List<StubServer.Player> all = new ArrayList<StubServer.Player>();
		for (StubServer.Player q : StubServer.PLAYERS) {
			if (!q.nickname.isEmpty()) {
				all.add(q);
				if (!SINCE.containsKey(q)) {
					SINCE.put(q, System.currentTimeMillis());
				}
			}
		}
		return all;
	}

	/** a price from roomData: 2 chatPriceA, 3 chatPriceB, 4 chatPriceC, 5 stylePrice, 6 recommendPrice, 7 invitePrice */
	static int price(StubServer.Player p, int i) {
		return (p.room != null ? p.room : StubServer.ROOMS.values().iterator().next()).data().charAt(i);
	}

	static void popup(StubServer.Player p, String text) {
		p.send(19210, "" + (char) 0 + (char) 1 + text);
	}

	static void chat(StubServer.Player p, int cmd, String d) {
		int target = 0, style = 0;
		String tag = "", text = d;
		if (cmd != 20540) {
			target = d.charAt(0);
			style = d.charAt(1);
			tag = d.substring(2, d.indexOf(FF));
			text = d.substring(d.indexOf(FF) + 1);
		}
		int cost = (cmd == 20560 ? price(p, 4) : cmd == 20570 ? price(p, 3) : cmd == 20540 ? price(p, 2) : 0)
				+ (style > 0 ? price(p, 5) : 0);
		List<StubServer.Player> to = hall();
		if (target == 1) {
			to.removeIf(q -> p.club.isEmpty() || !p.club.equals(q.club));
		} else if (target == 2) {
			StubServer.Player q = StubServer.find(tag);
			if (q == null || q.nickname.isEmpty()) {
				popup(p, tag + " is not on the server.");
				return;
			}
			to = new ArrayList<StubServer.Player>(Arrays.asList(q, p));
			tag = " > " + tag;
		} else if (target == 3 && p.room != null) {
			to = new ArrayList<StubServer.Player>(p.seat >= 0 ? Arrays.asList(p.room.table(p.seat)) : p.room.inRoom);
		}
		if (to.isEmpty()) {
			popup(p, "You are in no club.");
			return;
		}
		if (p.credits < cost) {
			popup(p, "Not enough credits: the message costs " + cost + ".");
			return;
		}
		p.credits -= cost;
		String line = "" + (char) target + p.avatar() + (char) Math.min(6, p.points / 300) + (char) style + p.nickname
				+ (target == 2 ? tag : "") + ": " + text;
		for (StubServer.Player q : new LinkedHashSet<StubServer.Player>(to)) {
			if (q != null) {
				q.send(cmd + 100000, line);
			}
		}
		if (cost > 0) {
			p.send(19200, StubServer.pair(p.credits));
		}
	}

	static void ranking(StubServer.Player p, int type) {
		List<StubServer.Player> all = hall();
		long now = System.currentTimeMillis();
		int[] v = new int[all.size()];
		Integer[] order = new Integer[all.size()];
		for (int i = 0; i < v.length; i++) {
			StubServer.Player q = all.get(i);
			v[i] = type == 0 ? q.points : type == 1 ? (int) ((now - SINCE.get(q)) / 60000) : q.games;
			order[i] = i;
		}
		Arrays.sort(order, (a, b) -> v[b] - v[a]);
		StringBuilder sb = new StringBuilder().append((char) type);
		for (int r = 0; r < order.length; r++) { // the caller's own entry first
			if (all.get(order[r]) == p) {
				sb.append(StubServer.pair(v[order[r]])).append((char) (r + 1)).append(p.nickname).append(FE);
			}
		}
		for (int r = 0; r < order.length && r < 10; r++) {
			sb.append(StubServer.pair(v[order[r]])).append((char) (r + 1)).append(all.get(order[r]).nickname).append(FE);
		}
		p.send(120580, sb.toString());
	}

	/** answers an SMS request; nothing is sent to any phone */
	static void sms(StubServer.Player p, int reply, int cost) {
		if (p.credits < cost) {
			p.send(reply, "Not enough credits: the message costs " + cost + ", you have " + p.credits + ".");
			return;
		}
		p.credits -= cost;
		p.send(reply, "0");
		p.send(19200, StubServer.pair(p.credits));
	}
}
