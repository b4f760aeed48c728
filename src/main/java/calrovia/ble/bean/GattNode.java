package calrovia.ble.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One node of a tree whose depth is given by level. children is stored and returned as the same
 * list, and is null until set.
 */
public class GattNode  {
	public UUID uuid;

	public ArrayList<GattNode> children;

	public GattLevel level;

	public int index;

	public UUID getUuid() {
		return uuid;
	}

	public void setChildren(ArrayList<GattNode> children) {
		this.children = children;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public void setLevel(GattLevel level) {
		this.level = level;
	}

	public List<GattNode> getChildren() {
		return children;
	}
}
