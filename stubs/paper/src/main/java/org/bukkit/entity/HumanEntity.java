// Stand-in for the Paper server API: a player-like entity.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public abstract class HumanEntity extends LivingEntity implements CommandSender {
}
