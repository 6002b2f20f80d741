/*
 * Checks DataInterfaceService: MachineInfo to JSON and back, null for bad JSON, and reading one
 * user's machines from a list URL served by BackendServer.
 */
package com.allavel.CloudShare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

import com.allavel.common.StringUtil;

@RunWith(RobolectricTestRunner.class)
public class DataInterfaceServiceTest {

	@Test
	public void convertsBothWays() {
		MachineInfo info = new MachineInfo();
		info.setMac("00:11");
		info.setManufacturer("Maker");
		info.setModel("Box 1");
		info.setUuid("u-1");
		MachineInfo back = DataInterfaceService.convertJson2MachineInfo(DataInterfaceService.convertMachineInfo2Json(info));
		assertEquals("00:11", back.getMac());
		assertEquals("Maker", back.getManufacturer());
		assertEquals("Box 1", back.getModel());
		assertEquals("u-1", back.getUuid());
		// Text that is not JSON gives null, not an exception.
		assertNull(DataInterfaceService.convertJson2MachineInfo("not json"));
		// the stored list's "model" key is not read here
		assertEquals("00:11", DataInterfaceService.convertJson2MachineInfo("{\"mac\":\"00:11\",\"manufacturer\":\"M\",\"model\":\"X\"}").getMac());
	}

	@Test
	public void readsTheMachineListFromAUrl() throws Exception {
		BackendServer.start();
		// Registers two machines under different users, so the list for "listed" must hold only
		// the first.
		StringUtil.getStringFromURL("http://web.example/cloudshare/register.jsp?username=listed&mac=aa&manufacturer=M&uuid=u2&modelnum=TV");
		StringUtil.getStringFromURL("http://web.example/cloudshare/register.jsp?username=other&mac=bb&manufacturer=M&uuid=u3&modelnum=TV");
		List<MachineInfo> list = DataInterfaceService.getMachineInfoList("http://web.example/cloudshare/machinelist.jsp?username=listed");
		assertEquals(1, list.size());
		assertEquals("aa", list.get(0).getMac());
		// The registered modelnum value comes back as the model.
		assertEquals("TV", list.get(0).getModel());
		assertEquals("u2", list.get(0).getUuid());
		// A URL with nothing behind it gives null rather than an empty list.
		assertNull(DataInterfaceService.getMachineInfoList("http://web.example/nothing-here"));
	}
}
