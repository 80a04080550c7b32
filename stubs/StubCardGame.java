import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Part of the STAND-IN game server (see StubServer): the card game (game id 3, 143xxx), three players at a three-seat
 * table, as CardGameScreen plays it. When the three are ready: the start 143000 and 143050, a shuffled deal of 17
 * cards each (143090) with three left over, the bidding in seat order (143020 whose turn, 143010 each bid; all
 * passing deals again, with a notice 143031), the left-over cards to the winner of the bidding (143080), then each play (143030) and pass
 * (143106) relayed to all three in turn order, and the scores (143060) when a hand is empty. Phrases (143075) and the
 * automatic-mode switches (143105 / 143110) are relayed; continue (43500) from all three starts the next hand
 * (143100). It checks no rule beyond whose turn it is. Cards are chars 0..53 (rank c/4, suit c%4; 52, 53 jokers).
 */
public class StubCardGame implements StubServer.GameModule {
	static final int BASE = 1;
	static int secs = 20; // seconds per turn (a test may shorten it)

	/** one table's game */
	static class Hand {
		StubServer.Player[] players;
		List<List<Character>> cards = new ArrayList<List<Character>>();
		String bottom;
		int bidTurn, bids, highest, landlord = -1, turn = -1;
		boolean over;
		boolean[] goOn = new boolean[3];
	}

	static {
		StubServer.MODULES.put(3, new StubCardGame());
		// a bid [0..3] from the seat whose turn it is
		StubServer.HANDLERS.put(43010, (p, d) -> {
			Hand h = hand(p);
			int s = seat(h, p);
			if (h == null || h.landlord >= 0 || s != h.bidTurn) {
				return;
			}
			int bid = d.charAt(0);
			all(h, 143010, "" + (char) s + (char) bid);
			h.bids++;
			if (bid > h.highest) {
				h.highest = bid;
				h.turn = s; // the highest bidder so far
			}
			if (bid == 3 || h.bids == 3) {
				if (h.highest == 0) {
					all(h, 143031, "No bid: the cards are dealt again.");
					deal(h);
					return;
				}
				h.landlord = h.turn;
				h.cards.get(h.landlord).addAll(chars(h.bottom));
				all(h, 143080, "" + (char) h.landlord + (char) h.highest + h.bottom);
			} else {
				h.bidTurn = (h.bidTurn + 1) % 3;
				all(h, 143020, "" + (char) h.bidTurn + (char) h.highest);
			}
		});
		// a play [cards...] or a pass, from the seat whose turn it is
		StubServer.HANDLERS.put(43030, (p, d) -> {
			Hand h = hand(p);
			int s = seat(h, p);
			if (h == null || h.over || h.landlord < 0 || s != h.turn) {
				return;
			}
			h.cards.get(s).removeAll(chars(d));
			all(h, 143030, (char) s + d);
			h.turn = (s + 1) % 3;
			if (h.cards.get(s).isEmpty()) {
				end(h, s);
			}
		});
		StubServer.HANDLERS.put(43106, (p, d) -> {
			Hand h = hand(p);
			int s = seat(h, p);
			if (h != null && !h.over && h.landlord >= 0 && s == h.turn) {
				all(h, 143106, "" + (char) s);
				h.turn = (s + 1) % 3;
			}
		});
		StubServer.HANDLERS.put(43105, (p, d) -> relay(p, 143105, ""));
		StubServer.HANDLERS.put(43110, (p, d) -> relay(p, 143110, ""));
		StubServer.HANDLERS.put(43075, (p, d) -> relay(p, 143075,
				StubTwoPlayerGames.PHRASES[d.charAt(0) % StubTwoPlayerGames.PHRASES.length]));
		// continue after the scores: the next hand when all three want it
		StubServer.HANDLERS.put(43500, (p, d) -> {
			Hand h = hand(p);
			if (h == null || !h.over) {
				return;
			}
			h.goOn[seat(h, p)] = true;
			if (h.goOn[0] && h.goOn[1] && h.goOn[2]) {
				all(h, 143100, "");
				Hand next = new Hand();
				next.players = h.players;
				for (StubServer.Player q : h.players) {
					q.gameState = next;
				}
				deal(next);
			}
		});
	}

	static Hand hand(StubServer.Player p) {
		return p.gameState instanceof Hand ? (Hand) p.gameState : null;
	}

	static int seat(Hand h, StubServer.Player p) {
		return h == null ? -1 : java.util.Arrays.asList(h.players).indexOf(p);
	}

	static void all(Hand h, int cmd, String payload) {
		for (StubServer.Player q : h.players) {
			q.send(cmd, payload);
		}
	}

	static void relay(StubServer.Player p, int cmd, String payload) {
		Hand h = hand(p);
		if (h != null) {
			all(h, cmd, (char) seat(h, p) + payload);
		}
	}

	static List<Character> chars(String s) {
		List<Character> l = new ArrayList<Character>();
		for (char c : s.toCharArray()) {
			l.add(c);
		}
		return l;
	}

	/** shuffles, deals 17 cards to each (sorted), keeps three, and asks the first seat to bid */
	static void deal(Hand h) {
		List<Character> deck = new ArrayList<Character>();
		for (char c = 0; c < 54; c++) {
			deck.add(c);
		}
		Collections.shuffle(deck, StubServer.RANDOM);
		h.cards.clear();
		for (int s = 0; s < 3; s++) {
			List<Character> mine = new ArrayList<Character>(deck.subList(s * 17, s * 17 + 17));
			Collections.sort(mine);
			h.cards.add(mine);
			StringBuilder sb = new StringBuilder();
			for (char c : mine) {
				sb.append(c);
			}
			h.players[s].send(143090, sb.toString());
		}
		h.bottom = "" + deck.get(51) + deck.get(52) + deck.get(53);
		h.bids = h.highest = 0;
		h.landlord = h.turn = -1;
		h.bidTurn = StubServer.RANDOM.nextInt(3);
		all(h, 143020, "" + (char) h.bidTurn + (char) 0);
	}

	/** the hand of seat w is empty: the landlord wins or loses twice the bid, each of the two others once */
	static void end(Hand h, int w) {
		h.over = true;
		int size = h.highest * BASE;
		StringBuilder sb = new StringBuilder().append((char) w);
		for (int s = 0; s < 3; s++) {
			int change = s == h.landlord ? 2 * size : size;
			sb.append((char) change);
			StubServer.Player q = h.players[s];
			boolean won = (s == h.landlord) == (w == h.landlord);
			q.points = Math.max(0, q.points + (won ? change : -change));
			q.games++;
			if (won) {
				q.wins++;
			} else {
				q.losses++;
			}
		}
		all(h, 143060, sb.append(h.players[w].nickname).toString());
	}

	public void start(StubServer.Room room, StubServer.Player[] table) {
		Hand h = new Hand();
		h.players = table;
		StringBuilder sb = new StringBuilder().append((char) BASE).append((char) secs)
				.append((char) StubTwoPlayerGames.PHRASES.length);
		for (String s : StubTwoPlayerGames.PHRASES) {
			sb.append(s).append(StubServer.FE);
		}
		for (StubServer.Player q : table) {
			q.gameState = h;
		}
		all(h, 143000, sb.toString());
		all(h, 143050, "");
		deal(h);
	}

	public void left(StubServer.Room room, StubServer.Player p, boolean lost) {
		Hand h = hand(p);
		if (h == null) {
			return;
		}
		room.seats[p.seat] = null;
		for (StubServer.Player q : h.players) {
			q.gameState = null;
			q.ready = false;
			if (q != p) {
				q.send(130200, room.data());
			}
		}
	}
}
