import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsHelpTest {
	// 按键直到进入界面 id
	private static void screen(int keyCode, final int id) throws Exception {
		Emulator.key(keyCode, "screen " + id, () -> GameCanvas.screenId == id);
	}

	private static int setting(int row) throws Exception {
		return ((byte[]) Emulator.f("settingValues"))[row];
	}
	@Test
	public void helpThenSettingsSavedAndReadBack() throws Exception {
		Emulator.menu();
		// 帮助: 菜单第3项, RSK 回主菜单
		for (int i = 1; i <= 3; i++) {
			final int item = i;
			Emulator.key(Emulator.DOWN, "menu item " + i, () -> GameCanvas.instance.menuSel == item);
		}
		screen(Emulator.FIRE, 4); // 帮助
		screen(Emulator.RIGHT_SOFT, 0);
		// 设置: 声音开, 联网方式 1, FIRE 保存
		Emulator.key(Emulator.UP, "settings item", () -> GameCanvas.instance.menuSel == 2);
		screen(Emulator.FIRE, 3);
		Emulator.key(Emulator.RIGHT, "sound on", () -> setting(0) == 1);
		Emulator.key(Emulator.DOWN, "second row", () -> (Byte) Emulator.f("settingSel") == 1);
		Emulator.key(Emulator.DOWN, "network row", () -> (Byte) Emulator.f("settingSel") == 2);
		Emulator.key(Emulator.RIGHT, "network 1", () -> setting(2) == 1);
		screen(Emulator.FIRE, 0);
		assertEquals(1, GameApp.loadSoundSet());
		assertEquals(1, GameApp.loadNetValue());
		// 再进入设置, 改声音后 RSK 返回, 不保存
		screen(Emulator.FIRE, 3);
		Emulator.key(Emulator.LEFT, "sound off", () -> setting(0) == 0);
		screen(Emulator.RIGHT_SOFT, 0);
		assertEquals(1, GameApp.loadSoundSet());
	}
}
