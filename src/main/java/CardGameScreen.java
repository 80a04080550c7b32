import javax.microedition.lcdui.Graphics;

// 卡牌游戏 (143xxx)
final class CardGameScreen extends BaseScreen {
	int phase = -1;
	int turnState;

	void update() {}
	void start() {}
	void stop() {}
	void paint(Graphics g) {}
	void handleKey(int keyCode) {}
	void load() {}
	void unload() {}

	void tickTimer() {}
	void dispose() {}
	void startRound(String d) {}
	void onGameStart(String d) {}
	void onDeal(String d) {}
	void onBidTurn(String d) {}
	void onBidResult(String d) {}
	void onDealResult(String d) {}
	void onPlay(String d) {}
	void onPassNotice(String d) {}
	void onAutoMessage(String d) {}
	void addChat(String d) {}
	void onTrustee(String d, boolean on) {}
	void onRoundEnd(String d) {}
}
