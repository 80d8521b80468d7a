// Stand-in for the host (Minecraft), not its code: a mob: goal and target selectors run each server tick,
// navigation, look control, target (through LivingChangeTargetEvent), persistence, melee hit, interaction.
package net.minecraft.world.entity;

import java.util.Arrays;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;

public abstract class Mob extends LivingEntity {
    private static final float DEFAULT_DROP_CHANCE = 0.085F;

    /** goalSelector */
    public final GoalSelector f_21345_ = new GoalSelector();
    /** targetSelector */
    public final GoalSelector f_21346_ = new GoalSelector();
    /** xpReward */
    protected int f_21364_;
    private final PathNavigation navigation;
    private final LookControl lookControl;
    @Nullable
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean noAi;
    private boolean canPickUpLoot;
    private final float[] dropChances = new float[EquipmentSlot.values().length];

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.navigation = new PathNavigation(this);
        this.lookControl = new LookControl(this);
        Arrays.fill(this.dropChances, DEFAULT_DROP_CHANCE);
        if (level != null && !level.f_46443_) this.m_8099_();
    }

    /** createMobAttributes: a living entity's, plus follow range and attack knockback. */
    public static AttributeSupplier.Builder m_21552_() {
        return LivingEntity.standinLivingAttributes().m_22268_(Attributes.f_22277_, 16.0).standinAdd(Attributes.f_22282_);
    }

    @Override
    protected AttributeSupplier.Builder standinDefaultAttributes() {
        return m_21552_();
    }

    /** registerGoals: subclasses add their goals (called once, on the server). */
    protected void m_8099_() {
    }

    /** getNavigation */
    public PathNavigation m_21573_() {
        return this.navigation;
    }

    /** getLookControl */
    public LookControl m_21563_() {
        return this.lookControl;
    }

    /** getMaxHeadXRot */
    public int m_8132_() {
        return 40;
    }

    /** getTarget */
    @Nullable
    public LivingEntity m_5448_() {
        return this.target;
    }

    /** setTarget: posts LivingChangeTargetEvent; a cancelled event keeps the old target. */
    public void m_6710_(@Nullable LivingEntity target) {
        LivingChangeTargetEvent event = new LivingChangeTargetEvent(this, target, LivingChangeTargetEvent.LivingTargetType.MOB_TARGET);
        if (!MinecraftForge.EVENT_BUS.post(event)) this.target = event.getNewTarget();
    }

    /** setPersistenceRequired */
    public void m_21530_() {
        this.persistenceRequired = true;
    }

    /** setNoAi */
    public void m_21557_(boolean noAi) {
        this.noAi = noAi;
    }

    /** setCanPickUpLoot */
    public void m_21553_(boolean canPickUpLoot) {
        this.canPickUpLoot = canPickUpLoot;
    }

    /** setDropChance of the item in a slot when the mob dies. */
    public void m_21409_(EquipmentSlot slot, float chance) {
        this.dropChances[slot.ordinal()] = chance;
    }

    /** removeWhenFarAway (there is no despawning here; subclasses answer it). */
    public boolean m_6785_(double distanceToClosestPlayer) {
        return true;
    }

    /** finalizeSpawn: nothing to add to the group data here. */
    @Nullable
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
            @Nullable SpawnGroupData spawnData, @Nullable CompoundTag dataTag) {
        return spawnData;
    }

    /** checkMobSpawnRules: a spawner may place it anywhere, otherwise it needs a block under it. */
    public static boolean m_217057_(EntityType<? extends Mob> type, ServerLevelAccessor level, MobSpawnType reason,
            BlockPos pos, RandomSource random) {
        return reason == MobSpawnType.SPAWNER || !level.m_8055_(pos.m_7495_()).m_60795_();
    }

    /** doHurtTarget: hits with the attack damage, knocks back with the attack knockback. */
    public boolean m_7327_(Entity target) {
        float damage = (float) this.m_21133_(Attributes.f_22281_);
        float knockback = (float) this.m_21133_(Attributes.f_22282_);
        boolean hurt = target.m_6469_(this.m_269291_().m_269333_(this), damage);
        if (hurt) {
            if (knockback > 0 && target instanceof LivingEntity living) {
                double yaw = Math.toRadians(this.m_146908_());
                living.m_147240_(knockback * 0.5, Math.sin(yaw), -Math.cos(yaw));
                this.m_20256_(this.m_20184_().m_82542_(0.6, 1.0, 0.6));
            }
            this.standinSetLastHurtMob(target);
        }
        return hurt;
    }

    /** interact: a living mob answers through mobInteract first. */
    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        if (!this.m_6084_()) return InteractionResult.PASS;
        InteractionResult result = this.m_6071_(player, hand);
        return result.standinConsumesAction() ? result : super.m_6096_(player, hand);
    }

    /** mobInteract */
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** The server AI step: target goals, goals, navigation, looking. */
    @Override
    protected void standinServerAiStep() {
        if (this.noAi) return;
        this.f_21346_.standinTick();
        this.f_21345_.standinTick();
        this.navigation.standinTick();
        this.lookControl.standinTick();
    }

    @Override
    protected int standinExperienceReward() {
        return this.f_21364_;
    }

    /** Each equipment item drops with its slot's chance, when a player hurt the mob lately (or the chance is above 1). */
    @Override
    protected void standinDropEquipment() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = this.m_6844_(slot);
            float chance = this.dropChances[slot.ordinal()];
            if (!stack.m_41619_() && (this.standinLastHurtByPlayerTime > 0 || chance > 1.0F) && this.f_19796_.m_188501_() < chance) {
                this.standinSpawnAtLocation(stack, 0.0F);
                this.m_8061_(slot, ItemStack.f_41583_);
            }
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("PersistenceRequired", this.persistenceRequired);
        tag.m_128379_("NoAI", this.noAi);
        tag.m_128379_("CanPickUpLoot", this.canPickUpLoot);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.persistenceRequired = tag.m_128471_("PersistenceRequired");
        this.noAi = tag.m_128471_("NoAI");
        this.canPickUpLoot = tag.m_128471_("CanPickUpLoot");
    }
}
