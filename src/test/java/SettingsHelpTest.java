import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsHelpTest {
	@Test
	public void helpThenSettingsSavedAndReadBack() throws Exception {
		Emulator.menu();
		// 帮助: 菜单第3项, RSK 回主菜单
		for (int i = 0; i < 3; i++) Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertTrue("help", Emulator.waitScreen(4, 8000));
		Emulator.press(Emulator.RIGHT_SOFT);
		assertTrue("help back", Emulator.waitScreen(0, 8000));
		// 设置: 声音开, 联网方式 1, FIRE 保存
		Emulator.press(Emulator.UP);
		Emulator.press(Emulator.FIRE);
		assertTrue("settings", Emulator.waitScreen(3, 3000));
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.FIRE);
		assertTrue(Emulator.waitScreen(0, 8000));
		assertEquals(1, GameApp.loadSoundSet());
		assertEquals(1, GameApp.loadNetValue());
		// 再进入设置, 改声音后 RSK 返回, 不保存
		Emulator.press(Emulator.FIRE);
		assertTrue(Emulator.waitScreen(3, 3000));
		Emulator.press(Emulator.LEFT);
		Emulator.press(Emulator.RIGHT_SOFT);
		assertTrue(Emulator.waitScreen(0, 8000));
		assertEquals(1, GameApp.loadSoundSet());
	}
}
