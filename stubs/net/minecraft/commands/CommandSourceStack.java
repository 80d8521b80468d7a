// Stand-in for the host (Minecraft), not its code: who runs a command, where, and with what permission
// level; success and failure messages are printed as command feedback.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import standin.Out;

public class CommandSourceStack {
    private final Entity entity;
    private final int permission;
    /** Where the command runs (the entity's position) and in which level. */
    public final Vec3 standinPosition;
    public final ServerLevel standinLevel;

    public CommandSourceStack(Entity entity, Vec3 position, ServerLevel level, int permission) {
        this.entity = entity;
        this.standinPosition = position;
        this.standinLevel = level;
        this.permission = permission;
    }

    /** hasPermission */
    public boolean m_6761_(int level) { return permission >= level; }

    /** getEntity: null when no entity runs the command. */
    public Entity m_81373_() { return entity; }

    /** getPlayerOrException */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /** sendSuccess; with one player there are no other operators to tell. */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        Out.feedback(message.get().getString());
    }

    /** sendFailure */
    public void m_81352_(Component message) {
        Out.error(message.getString());
    }
}
