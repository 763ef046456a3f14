/*
 * Tree-list counterpart of the SOD list base plugin: listens for toolbar item clicks and cancels
 * every ChatEvent.
 */
package kd.bos.permission.formplugin.sod;

import java.util.EventObject;

import kd.bos.list.events.ChatEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;

/**
 * 角色互斥列表插件
 *
 */
public abstract class AbstractSodTreeListPlugin extends AbstractTreeListPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.addItemClickListeners("toolbar");
	}
	
	public void chat(ChatEvent e) {
        e.setCancel(true);
    }
}
