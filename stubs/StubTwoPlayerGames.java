import java.util.HashMap;
import java.util.Map;

/**
 * Part of the STAND-IN game server (see StubServer): the rounds of the five two-player games, as the client's game
 * screens play them. Game id x (0 tetris, 1 match-three, 2 link-up, 4 bubbles, 5 snake): the start 14x000 with the
 * same seed (snake: the same level) to both, the player's attacks, magic and state relayed to the opponent only, chat
 * phrases returned as text to both, the end-of-round report 4x010 answered with each player's verdict 14x010 (win) /
 * 14x011 (lose) `[gain][loss]text`, ready 4x500 / cancel 4x510 on the result page (the next round 14x500 when both are
 * ready) and leaving the game 30100 (130100 to the leaver, 130101 to the others, all back at the table; a player who
 * leaves the room or disconnects during a game: 130200 to the others). It checks no game rule.
 */
public class StubTwoPlayerGames implements StubServer.GameModule {
	static final int GAIN = 10, LOSS = 5;
	static final String[] PHRASES = { "Hello!", "Good luck!", "Nice one!", "Hurry up!", "Good game!" };
	/** per game: the commands relayed to the opponent, and whether the reporter of 4x010 lost the round */
	static final Map<Integer, int[]> RELAYED = new HashMap<Integer, int[]>();
	static final boolean[] REPORTER_LOST = { true, false, false, false, true, true };

	/** one table's game */
	static class Match {
		StubServer.Player[] players;
		boolean decided;
	}

	static {
		RELAYED.put(0, new int[] { 40020, 40030, 40200 });
		RELAYED.put(1, new int[] { 41030, 41040 });
		RELAYED.put(2, new int[] { 42030, 42040 });
		RELAYED.put(4, new int[] { 44020, 44030, 44200 });
		RELAYED.put(5, new int[] { 45020, 45040 });
		StubTwoPlayerGames module = new StubTwoPlayerGames();
		for (final int game : RELAYED.keySet()) {
			StubServer.MODULES.put(game, module);
			for (final int c : RELAYED.get(game)) {
				StubServer.HANDLERS.put(c, (p, d) -> {
					Match m = match(p);
					if (m != null && !m.decided) {
						opponent(m, p).send(100000 + c, d);
					}
				});
			}
			final int base = 40000 + game * 1000;
			// chat phrase: its index in, the text out to both
			StubServer.HANDLERS.put(base + 100, (p, d) -> {
				Match m = match(p);
				if (m != null) {
					for (StubServer.Player q : m.players) {
						q.send(100000 + base + 100, (char) 0 + p.nickname + ":" + PHRASES[d.charAt(0) % PHRASES.length]);
					}
				}
			});
			// the end of the round, reported by the loser (snake, tetris, bubbles) or the winner (the others)
			StubServer.HANDLERS.put(base + 10, (p, d) -> {
				Match m = match(p);
				if (m == null || m.decided) {
					return;
				}
				m.decided = true;
				StubServer.Player winner = REPORTER_LOST[game] ? opponent(m, p) : p;
				StubServer.Player loser = opponent(m, winner);
				winner.points += GAIN;
				winner.wins++;
				winner.games++;
				loser.points = Math.max(0, loser.points - LOSS);
				loser.losses++;
				loser.games++;
				String verdict = "" + (char) GAIN + (char) LOSS + winner.nickname;
				winner.send(100000 + base + 10, verdict);
				loser.send(100000 + base + 11, verdict);
				for (StubServer.Player q : m.players) {
					q.ready = false;
				}
			});
			// ready for the next round
			StubServer.HANDLERS.put(base + 500, (p, d) -> {
				Match m = match(p);
				if (m == null || !m.decided) {
					return;
				}
				p.ready = true;
				p.send(100000 + base + 502, "0");
				opponent(m, p).send(100000 + base + 501, "0");
				if (opponent(m, p).ready) {
					m.decided = false;
					String seed = game == 5 ? level() : "" + (char) StubServer.RANDOM.nextInt(1000);
					for (StubServer.Player q : m.players) {
						q.send(100000 + base + 500, seed);
					}
				}
			});
			StubServer.HANDLERS.put(base + 510, (p, d) -> {
				Match m = match(p);
				if (m != null && m.decided) {
					p.ready = false;
					p.send(100000 + base + 510, "0");
					opponent(m, p).send(100000 + base + 511, "0");
				}
			});
		}
		// leave the game for the table (every game): the leaver stands up
		StubServer.HANDLERS.put(30100, (p, d) -> {
			StubServer.Room r = p.room;
			if (r == null || p.seat < 0) {
				return;
			}
			StubServer.Player[] table = r.table(p.seat);
			int seat = p.seat;
			r.seats[seat] = null;
			p.seat = -1;
			for (StubServer.Player q : table) {
				if (q != null) {
					q.ready = false;
					q.gameState = null;
				}
			}
			String data = r.data();
			p.send(130100, data);
			for (StubServer.Player q : r.inRoom) {
				if (q != p) {
					if (java.util.Arrays.asList(table).contains(q)) {
						q.send(130101, data);
					} else {
						q.send(120200, (char) seat + "0");
					}
				}
			}
		});
	}

	static Match match(StubServer.Player p) {
		return p.gameState instanceof Match ? (Match) p.gameState : null;
	}

	static StubServer.Player opponent(Match m, StubServer.Player p) {
		return m.players[0] == p ? m.players[1] : m.players[0];
	}

	public void start(StubServer.Room room, StubServer.Player[] table) {
		Match m = new Match();
		m.players = table;
		String payload;
		int seed = StubServer.RANDOM.nextInt(1000);
		switch (room.game) {
		case 0: // [seed][magic limit][magic chance %]
			payload = "" + (char) seed + (char) 3 + (char) 50;
			break;
		case 1: // [seed][combo start][combo chance %]
			payload = "" + (char) seed + (char) 2 + (char) 10;
			break;
		case 2: // [seed][magic markers at most]
			payload = "" + (char) seed + (char) 5;
			break;
		case 4: // [seed][garbage threshold][summon limit][summon chance %]
			payload = "" + (char) seed + (char) 3 + (char) 2 + (char) 30;
			break;
		default: // snake: a whole level, then FF
			payload = level() + StubServer.FF;
		}
		StringBuilder tail = new StringBuilder().append((char) PHRASES.length).append(StubServer.FF);
		for (String s : PHRASES) {
			tail.append(s).append(StubServer.FE);
		}
		for (StubServer.Player q : table) {
			q.gameState = m;
			q.send(140000 + room.game * 1000, payload + tail);
		}
	}

	public void left(StubServer.Room room, StubServer.Player p, boolean lost) {
		Match m = match(p);
		if (m == null) {
			return;
		}
		StubServer.Player o = opponent(m, p);
		room.seats[p.seat] = null;
		o.gameState = null;
		o.ready = false;
		p.gameState = null;
		o.send(130200, room.data());
	}

	/**
	 * A snake level: [seed][2-item chance %][items at most][effect length][5 cumulative item thresholds %][5 item
	 * lifetimes][head row][head col][length][direction 4 = right], 25 chars of four board cells each (1 floor, 2 wall),
	 * then the hint (none).
	 */
	static String level() {
		int[] cells = new int[100];
		java.util.Arrays.fill(cells, 1);
		for (int i = 0; i < 6; i++) { // walls, away from the head's row
			int r = StubServer.RANDOM.nextInt(10), c = StubServer.RANDOM.nextInt(10);
			if (r != 5) {
				cells[r * 10 + c] = 2;
			}
		}
		StringBuilder sb = new StringBuilder();
		sb.append((char) StubServer.RANDOM.nextInt(1000)).append((char) 30).append((char) 3).append((char) 5);
		for (int t = 20; t <= 100; t += 20) {
			sb.append((char) t);
		}
		for (int i = 0; i < 5; i++) {
			sb.append((char) 10);
		}
		sb.append((char) 5).append((char) 2).append((char) 3).append((char) 4);
		for (int i = 0; i < 100; i += 4) {
			sb.append((char) (cells[i] * 1000 + cells[i + 1] * 100 + cells[i + 2] * 10 + cells[i + 3]));
		}
		return sb.toString();
	}
}
