// Stand-in of the Paper server API (org.bukkit.block.data.type.Vault): a vault block's facing and ominous state.
package org.bukkit.block.data.type;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;

public class Vault extends BlockData {

    private BlockFace facing = BlockFace.NORTH;
    private boolean   ominous;

    public Vault() { super(Material.VAULT); }

    public BlockFace getFacing()               { return facing; }
    public void      setFacing(BlockFace face) { this.facing = face; }
    public boolean   isOminous()               { return ominous; }
    public void      setOminous(boolean o)     { this.ominous = o; }
}
