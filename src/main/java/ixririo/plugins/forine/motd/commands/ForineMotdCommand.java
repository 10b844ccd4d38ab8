/*
 * Handles the forine-motd admin command, which lets holders of forine.admin reload the config,
 * switch the shown entry by name, or toggle weekend mode. Every switch goes through
 * ForineMOTD.setCurrent, so timer restarts and the weekend database flag follow the same path as
 * the ping-time fallback.
 */
package ixririo.plugins.forine.motd.commands;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;

import ixririo.plugins.forine.motd.ForineMOTD;
import ixririo.plugins.forine.motd.data.Motd;

public class ForineMotdCommand extends Command {

    private static final String USAGE = "/forine-motd <set <motd>/weekend>";

    public ForineMotdCommand() {
        super("forine-motd");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // Without the permission the sender gets only a refusal message and nothing else runs.
        if (!sender.hasPermission("forine.admin")) {
            sender.sendMessage("§cНет прав");
            return;
        }

        if (args.length < 1) {
            sender.sendMessage(USAGE);
            return;
        }

        switch (args[0]) {
            case "reload":
                // Exceptions from a bad config propagate out of execute; the reply below reports
                // how many entries exist after the reload.
                ForineMOTD.getInstance().reloadMotd();
                sender.sendMessage("§aPlugin config reloaded, " + ForineMOTD.getInstance().getMotd().size() + " motd loaded");
                break;
            case "set": {
                // A missing name and an unknown name both answer with the list of available keys.
                if (args.length < 2) {
                    sender.sendMessage("§cДоступные motd: " + ForineMOTD.getInstance().getMotd().keySet());
                    return;
                }

                Motd motd = ForineMOTD.getInstance().getMotd().get(args[1]);
                if (motd == null) {
                    sender.sendMessage("§cДоступные motd: " + ForineMOTD.getInstance().getMotd().keySet());
                    return;
                }

                // Reference equality holds because entries come from the same map; reselecting the
                // current one is refused, so its timer is not restarted.
                if (ForineMOTD.getInstance().getCurrent() == motd) {
                    sender.sendMessage("§eУже установлено motd " + motd.getId());
                    return;
                }

                ForineMOTD.getInstance().setCurrent(motd);
                sender.sendMessage("§aMotd " + motd.getId() + " установлено");
                break;
            }
            case "weekend":
                boolean activate;
                // A bare weekend turns it on; only on or true as the second word activate, and any
                // other word, for example off or 1, deactivates.
                if (args.length < 2) {
                    activate = true;
                } else {
                    activate = args[1].equals("on") || args[1].equals("true");
                }

                Motd weekend = ForineMOTD.getInstance().getWeekend();

                // Four cases: already on and asked on only warns; on and asked off switches to
                // default; off and asked on switches to weekend; off and asked off only warns.
                if (ForineMOTD.getInstance().getCurrent() == weekend) {
                    if (activate) {
                        sender.sendMessage("§eWeekend режим уже активен");
                    } else {
                        ForineMOTD.getInstance().setCurrent(ForineMOTD.getInstance().getDefaultMotd());
                        sender.sendMessage("§aРежим weekend выключен, установлено motd 'default'");
                    }
                } else {
                    if (activate) {
                        ForineMOTD.getInstance().setCurrent(weekend);
                        sender.sendMessage("§aРежим weekend активирован");
                    } else {
                        sender.sendMessage("§eWeekend режим уже отключен");
                    }
                }
                break;

            default:
                sender.sendMessage(USAGE);
        }
    }

}
