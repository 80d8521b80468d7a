// Stand-in for the host (Minecraft), not its code: an experience orb: it falls, and the nearest player
// within a block takes its value.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ExperienceOrb extends Entity {
    private int value;
    private int age;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) { super(type, level); }

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        this(EntityType.STANDIN_EXPERIENCE_ORB, level);
        m_6034_(x, y, z);
        this.value = value;
    }

    /** award: orbs worth {@code amount} in all, at pos. */
    public static void standinAward(ServerLevel level, Vec3 pos, int amount) {
        while (amount > 0) {
            // The largest part is 37 in this stub. Minecraft's award also splits into larger orbs,
            // up to 2477, so a big amount makes many more orbs here.
            int part = amount >= 37 ? 37 : amount >= 17 ? 17 : amount >= 7 ? 7 : amount >= 3 ? 3 : 1;
            amount -= part;
            level.m_7967_(new ExperienceOrb(level, pos.f_82479_, pos.f_82480_, pos.f_82481_, part));
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!m_20068_()) m_20256_(m_20184_().m_82520_(0, -0.03, 0));
        m_6478_(MoverType.SELF, m_20184_());
        m_20256_(m_20184_().m_82490_(0.98));
        if (m_9236_().f_46443_) return;
        for (Player p : m_9236_().m_45976_(Player.class, m_20191_().m_82400_(1))) {
            if (!p.m_6084_()) continue;
            p.standinGiveExperiencePoints(value);
            m_146870_();
            return;
        }
        if (++age >= 6000) m_146870_();
    }

    @Override protected void m_8097_() {}

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("Value", value);
        tag.m_128405_("Age", age);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        value = tag.m_128451_("Value");
        age = tag.m_128451_("Age");
    }

    @Override
    public void standinMirrorFrom(Entity server) {
        super.standinMirrorFrom(server);
        if (server instanceof ExperienceOrb s) value = s.value;
    }
}
