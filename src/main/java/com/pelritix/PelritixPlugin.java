/*
 * Entry point of the plugin. On enable it prepares the data folder and builds the three managers.
 * It then binds one command object as both the executor and the tab completer for "pelritix". On
 * disable it shuts down the vault manager and writes the vault list to disk.
 */
package com.pelritix;

import com.pelritix.commands.PelritixCommand;
import com.pelritix.managers.ScanManager;
import com.pelritix.managers.UndoManager;
import com.pelritix.managers.VaultManager;

import org.bukkit.plugin.java.JavaPlugin;

public class PelritixPlugin extends JavaPlugin {

    private ScanManager scanManager;
    private VaultManager vaultManager;
    private UndoManager undoManager;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        getDataFolder().mkdirs();

        // ScanManager reads vaults.yml from the data folder as it is built, so the folder and
        // default config are prepared first.
        scanManager  = new ScanManager(this);
        undoManager  = new UndoManager(this);
        // VaultManager is built last because it takes the scan and undo managers as arguments.
        vaultManager = new VaultManager(this, scanManager, undoManager);

        PelritixCommand cmd = new PelritixCommand(this, scanManager, vaultManager, undoManager);
        getCommand("pelritix").setExecutor(cmd);
        getCommand("pelritix").setTabCompleter(cmd);

        getLogger().info("Pelritix 1.6 enabled — " + scanManager.getVaults().size() + " vault(s) loaded.");
    }

    @Override
    public void onDisable() {
        // The null checks cover a disable that follows an enable which threw before these fields
        // were assigned.
        if (vaultManager != null)  vaultManager.shutdown();
        if (scanManager  != null)  scanManager.saveVaults();
        getLogger().info("Pelritix 1.6 disabled.");
    }

    public ScanManager  getScanManager()  { return scanManager;  }
    public VaultManager getVaultManager() { return vaultManager; }
    public UndoManager  getUndoManager()  { return undoManager;  }
}
