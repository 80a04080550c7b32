/**
 * STAND-IN (see StubServer): the game hall and the tables of the rooms. Client command -> replies:
 * - 20080 [roomId]  enter a room: 19300 (the room's game becomes the player's current game, which the client's sit
 *   check compares with the table's game) then 120080 roomData; 120090 + room list when the room is full (as many
 *   players as seats).
 * - 20100 [seat]  sit: 120100 [seat]+record to the room (a player seated elsewhere stands up there first);
 *   120110 [seat]+record of the one sitting there when the seat is taken.
 * - 20200  stand up (the client's sendLeaveSeat: its reply 120200 for my seat cancels my seat): 120200 [seat]"0"
 *   to the room; 120210 when not seated.
 * - 20300 [version]  ready (sendReady: 120300 for me is "ready"): 120300 [seat]+record to the room; 120310 when not
 *   seated. When every seat of the table is taken and ready, the game's module (if any) starts the table.
 * - 20400  cancel ready (sendCancelReady: 120400 for me goes back to seated): 120400 [seat]+record to the room; 120410
 *   when not ready.
 * - 20060  back to the hall: leaves the room (and seat), 120060 + room list.
 * - 20600  latest activity: 120600 text, paragraphs separated by "<br>" as the client wraps them (20590, the group
 *   list, is StubChat's).
 */
final class StubHall {
	static {
		StubServer.HANDLERS.put(20080, (p, d) -> {
			StubServer.Room r = StubServer.ROOMS.get((int) d.charAt(0));
			if (p.room != null) {
				p.room.leave(p, false);
			}
			if (r.inRoom.size() >= r.seats.length) {
				p.send(120090, StubServer.roomList());
				return;
			}
			r.inRoom.add(p);
			p.room = r;
			p.send(19300, "Stand-in" + StubServer.FE + (char) 1000 + (char) r.game + StubServer.pair(p.games)
					+ StubServer.pair(p.wins) + StubServer.pair(p.losses) + StubServer.pair(p.points) + StubServer.pair(0));
			p.send(120080, r.data());
		});
		StubServer.HANDLERS.put(20100, (p, d) -> {
			int s = d.charAt(0);
			StubServer.Player q = p.room.seats[s];
			if (q != null) {
				p.send(120110, (char) s + q.record());
				return;
			}
			if (p.seat >= 0) {
				stand(p);
			}
			p.room.seats[s] = p;
			p.seat = s;
			p.room.broadcast(120100, (char) s + p.record());
		});
		StubServer.HANDLERS.put(20200, (p, d) -> {
			if (p.seat < 0) {
				p.send(120210, "");
				return;
			}
			stand(p);
		});
		StubServer.HANDLERS.put(20300, (p, d) -> {
			if (p.seat < 0) {
				p.send(120310, "");
				return;
			}
			p.ready = true;
			p.room.broadcast(120300, (char) p.seat + p.record());
			StubServer.Player[] t = p.room.table(p.seat);
			for (StubServer.Player q : t) {
				if (q == null || !q.ready) {
					return;
				}
			}
			StubServer.GameModule m = StubServer.MODULES.get(p.room.game);
			if (m != null) {
				m.start(p.room, t);
			}
		});
		StubServer.HANDLERS.put(20400, (p, d) -> {
			if (!p.ready) {
				p.send(120410, "");
				return;
			}
			p.ready = false;
			p.room.broadcast(120400, (char) p.seat + p.record());
		});
		StubServer.HANDLERS.put(20060, (p, d) -> {
			if (p.room != null) {
				p.room.leave(p, false);
			}
			p.send(120060, StubServer.roomList());
		});
		StubServer.HANDLERS.put(20600, (p, d) -> p.send(120600, "No new activities.<br>Have fun!"));
	}

	/** the player leaves the seat, staying in the room */
	static void stand(StubServer.Player p) {
		p.room.seats[p.seat] = null;
		p.room.broadcast(120200, (char) p.seat + "0");
		p.seat = -1;
		p.ready = false;
	}
}
