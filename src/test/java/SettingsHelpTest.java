/*
 * Walks the main menu into help and back out. It then turns sound on and sets network mode 1 in
 * settings, saves with FIRE and reads both values back from storage. A later change left with RSK
 * must not be saved.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SettingsHelpTest {
	/**
	 * Reads one row of the settings screen's live byte array by reflection; row 0 is sound and row
	 * 2 is network mode.
	 */
	private static int setting(int row) throws Exception {
		return ((byte[]) Emulator.f("settingValues"))[row];
	}

	@Test
	public void helpThenSettingsSavedAndReadBack() throws Exception {
		Emulator.menu();
		// 帮助: 菜单第3项, RSK 回主菜单
		Emulator.move(Emulator.DOWN, () -> (int) GameCanvas.instance.menuSel, 3);
		Emulator.tap(Emulator.FIRE, 4); // 帮助
		Emulator.tap(Emulator.RIGHT_SOFT, 0);
		// 设置: 声音开, 联网方式 1, FIRE 保存
		Emulator.move(Emulator.UP, () -> (int) GameCanvas.instance.menuSel, 2);
		Emulator.tap(Emulator.FIRE, 3);
		Emulator.key(Emulator.RIGHT, "sound on", () -> setting(0) == 1);
		Emulator.move(Emulator.DOWN, () -> Emulator.n("settingSel"), 2);
		Emulator.key(Emulator.RIGHT, "network 1", () -> setting(2) == 1);
		Emulator.tap(Emulator.FIRE, 0);
		assertEquals(1, GameApp.loadSoundSet());
		assertEquals(1, GameApp.loadNetValue());
		// 再进入设置, 改声音后 RSK 返回, 不保存
		Emulator.tap(Emulator.FIRE, 3);
		Emulator.key(Emulator.LEFT, "sound off", () -> setting(0) == 0);
		Emulator.tap(Emulator.RIGHT_SOFT, 0);
		assertEquals(1, GameApp.loadSoundSet());
	}
}
