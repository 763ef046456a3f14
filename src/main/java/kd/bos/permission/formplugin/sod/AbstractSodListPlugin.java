/*
 * Base list plugin for SOD lists: registers click listeners on the toolbar control and cancels
 * every ChatEvent raised on the list.
 */
package kd.bos.permission.formplugin.sod;

import java.util.EventObject;

import kd.bos.list.events.ChatEvent;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 角色互斥列表插件
 *
 */
public abstract class AbstractSodListPlugin extends AbstractListPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.addItemClickListeners("toolbar");
	}
	
	public void chat(ChatEvent e) {
        e.setCancel(true);
    }
}
