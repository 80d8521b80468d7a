// Stand-in for the host (Minecraft + Forge), not its code: a player: profile and name, inventory and
// selected slot, food, abilities, experience, PlayerTickEvent around its tick, attack (AttackEntityEvent),
// interaction (PlayerInteractEvent.EntityInteract), item pickup and toss (ItemTossEvent), messages.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import standin.Out;

public abstract class Player extends LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory(this);
    private final PlayerEnderChestContainer enderChest = new PlayerEnderChestContainer();
    private final Abilities abilities = new Abilities();
    protected final FoodData standinFood = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    public int standinExperienceLevel;
    public int standinTotalExperience;
    public float standinExperienceProgress;
    /** The skin layers shown: all of them, the client options' default. */
    private final int modelParts = 0x7F;
    private Component displayname;

    public Player(Level level, @Nullable BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.STANDIN_PLAYER, level);
        this.profile = profile;
        this.uuid = profile.getId();
        if (pos != null) m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, yRot, 0);
    }

    @Override
    protected AttributeSupplier.Builder standinDefaultAttributes() {
        // Attack damage 1 and speed 0.1 match the game, but the attack speed and luck attributes
        // its player also has are not added here.
        return super.standinDefaultAttributes().m_22268_(Attributes.f_22281_, 1).m_22268_(Attributes.f_22279_, 0.1);
    }

    public GameProfile m_36316_() { return profile; }
    public Inventory m_150109_() { return inventory; }
    public Abilities m_150110_() { return abilities; }
    public FoodData m_36324_() { return standinFood; }
    public PlayerEnderChestContainer m_36327_() { return enderChest; }
    public ItemCooldowns m_36335_() { return cooldowns; }
    /** mayBuild */
    public boolean m_36326_() { return abilities.standinMayBuild; }
    /** isSecondaryUseActive */
    public boolean m_36341_() { return m_6144_(); }
    /** isModelPartShown */
    public boolean m_36170_(PlayerModelPart part) { return (modelParts & (1 << part.ordinal())) != 0; }
    public boolean m_7500_() { return abilities.f_35937_; }

    /** Standing 0.6 x 1.8, crouching 1.5 high, dying 0.2 x 0.2. */
    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // Swimming, fall-flying, spin-attack and sleeping fall through to the parent's size here;
        // the game gives the first three 0.6 by 0.6 and sleeping 0.2 by 0.2.
        return switch (pose) {
            case CROUCHING -> EntityDimensions.m_20398_(0.6F, 1.5F);
            case DYING -> EntityDimensions.m_20395_(0.2F, 0.2F);
            default -> super.m_6972_(pose);
        };
    }

    /** Eyes at 1.62 standing, 1.27 crouching. */
    @Override
    public float standinEyeHeight(Pose pose, EntityDimensions dims) {
        // Swimming, fall-flying and spin-attack poses get 1.62 here, while the game puts the eyes
        // at 0.4 for them.
        return switch (pose) {
            case CROUCHING -> 1.27F;
            case DYING -> 0.2F;
            default -> 1.62F;
        };
    }

    /** getMyRidingOffset: a riding player sits 0.35 below the seat. */
    @Override
    public double m_6049_() { return -0.35; }

    @Override public Component m_7755_() { return Component.m_237113_(profile.getName()); }
    @Override public String m_6302_() { return profile.getName(); }

    /** Forge: the display name, as PlayerEvent.NameFormat leaves it. */
    @Override
    public Component m_5446_() {
        // The cached NameFormat result is returned as is; the game also applies team formatting to
        // the name.
        if (displayname == null) refreshDisplayName();
        return displayname;
    }

    /** Forge: asks PlayerEvent.NameFormat again. */
    public void refreshDisplayName() {
        PlayerEvent.NameFormat event = new PlayerEvent.NameFormat(this, m_7755_());
        MinecraftForge.EVENT_BUS.post(event);
        displayname = event.getDisplayname();
    }

    /** displayClientMessage: chat, or the action bar. */
    public void m_5661_(Component message, boolean actionBar) {
        if (actionBar) Out.actionBar(standinTo() + message.getString());
        else Out.chat(standinTo() + message.getString());
    }

    /** sendSystemMessage */
    public void m_213846_(Component message) { Out.chat(standinTo() + message.getString()); }

    /** What a server player other than the typing one is shown is printed as addressed to them. */
    private String standinTo() {
        return this instanceof net.minecraft.server.level.ServerPlayer && this != standin.Host.player()
                ? "(to " + m_7755_().getString() + ") " : "";
    }

    @Override public boolean standinCanBeSeenAsEnemy() { return !abilities.standinInvulnerable && super.standinCanBeSeenAsEnemy(); }

    // ---- tick ----

    @Override
    public void m_8119_() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
        double x = m_20185_(), z = m_20189_();
        super.m_8119_();
        if (!m_9236_().f_46443_) {
            if (m_20142_() && m_20096_()) {
                double dx = m_20185_() - x, dz = m_20189_() - z;
                standinFood.standinAddExhaustion(0.1F * (float) Math.sqrt(dx * dx + dz * dz));
            }
            standinFood.standinTick(this);
        }
        cooldowns.standinTick();
        // Only crouching or standing is chosen; the game also picks swimming, fall-flying or
        // sleeping and keeps crouching where standing would not fit.
        if (!m_20159_() && m_6084_()) m_20124_(m_6144_() && !abilities.standinFlying ? Pose.CROUCHING : Pose.STANDING);
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
    }

    @Override
    public void m_8107_() {
        standinSetSpeed((float) m_21133_(Attributes.f_22279_));
        f_20885_ = m_146908_();
        super.m_8107_();
        if (!m_9236_().f_46443_ && m_6084_()) {
            // Only item entities are touched here; the game lets a player touch every nearby
            // entity, so experience orbs and arrows are picked up too.
            for (ItemEntity item : m_9236_().m_45976_(ItemEntity.class, m_20191_().m_82377_(1, 0.5, 1))) {
                item.standinPlayerTouch(this);
            }
        }
    }

    @Override
    protected void standinTravel(Vec3 input) {
        if (!abilities.standinFlying) {
            super.standinTravel(input);
            return;
        }
        standinMoveRelative(m_20142_() ? 0.1F : 0.05F, input);
        m_6478_(MoverType.SELF, m_20184_());
        m_20256_(m_20184_().m_82542_(0.91, 0.6, 0.91));
        f_19789_ = 0;
    }

    @Override
    public void standinJumpFromGround() {
        super.standinJumpFromGround();
        standinFood.standinAddExhaustion(m_20142_() ? 0.2F : 0.05F);
    }

    // ---- damage and death ----

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source)) return false;
        if (abilities.standinInvulnerable && !source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268738_)) return false;
        // Mob damage is not scaled by difficulty here, as the game does for players on peaceful,
        // easy and hard.
        return amount != 0 && super.m_6469_(source, amount);
    }

    @Override
    protected void standinActuallyHurt(DamageSource source, float amount) {
        float before = m_21223_();
        super.standinActuallyHurt(source, amount);
        if (m_21223_() < before) standinFood.standinAddExhaustion(source.standinType().standinExhaustion());
    }

    @Override
    public boolean standinCauseFallDamage(float distance, float multiplier, DamageSource source) {
        return !abilities.standinMayfly && super.standinCauseFallDamage(distance, multiplier, source);
    }

    @Override
    protected void standinDropEquipment() {
        // Items with the curse of vanishing are dropped like the rest; the game destroys them
        // first.
        if (!m_9236_().m_46469_().m_46207_(GameRules.standinKeepInventory)) inventory.standinDropAll();
    }

    @Override protected boolean standinAlwaysDropsExperience() { return true; }

    @Override
    protected int standinExperienceReward() {
        return m_9236_().m_46469_().m_46207_(GameRules.standinKeepInventory) ? 0 : Math.min(standinExperienceLevel * 7, 100);
    }

    // ---- experience ----

    public void standinGiveExperiencePoints(int points) {
        standinExperienceProgress += (float) points / standinXpNeededForNextLevel();
        standinTotalExperience = Mth.m_14045_(standinTotalExperience + points, 0, Integer.MAX_VALUE);
        while (standinExperienceProgress < 0) {
            float f = standinExperienceProgress * standinXpNeededForNextLevel();
            if (standinExperienceLevel > 0) {
                standinExperienceLevel--;
                standinExperienceProgress = 1 + f / standinXpNeededForNextLevel();
            } else {
                standinExperienceLevel = 0;
                standinExperienceProgress = 0;
            }
        }
        while (standinExperienceProgress >= 1) {
            standinExperienceProgress = (standinExperienceProgress - 1) * standinXpNeededForNextLevel();
            standinExperienceLevel++;
            standinExperienceProgress /= standinXpNeededForNextLevel();
        }
    }

    public int standinXpNeededForNextLevel() {
        int l = standinExperienceLevel;
        return l >= 30 ? 112 + (l - 30) * 9 : l >= 15 ? 37 + (l - 15) * 5 : 7 + l * 2;
    }

    // ---- hands: the inventory holds the equipment ----

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.standinSelected();
            case OFFHAND -> inventory.f_35976_.get(0);
            default -> inventory.standinArmor.get(slot.ordinal() - 2);
        };
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.f_35974_.set(inventory.f_35977_, stack);
            case OFFHAND -> inventory.f_35976_.set(0, stack);
            default -> inventory.standinArmor.set(slot.ordinal() - 2, stack);
        }
    }

    // ---- attack, interaction, drops ----

    /** attack: AttackEntityEvent, then a hit for the attack damage attribute, knockback, exhaustion. */
    public void standinAttack(Entity target) {
        if (MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(this, target))) return;
        if (!target.standinAttackable() || target.standinSkipAttackInteraction(this)) return;
        // The hit is the raw attribute value: no attack-cooldown scaling, enchantment damage,
        // critical hit or sweep, all of which the game applies.
        float damage = (float) m_21133_(Attributes.f_22281_);
        if (damage <= 0) return;
        float knockback = (float) m_21133_(Attributes.f_22282_) + (m_20142_() ? 1 : 0);
        if (!target.m_6469_(m_269291_().m_269075_(this), damage)) return;
        if (knockback > 0) {
            float r = m_146908_() * (float) (Math.PI / 180);
            if (target instanceof LivingEntity living) living.m_147240_(knockback * 0.5, Mth.m_14031_(r), -Mth.m_14089_(r));
            else target.m_5997_(-Mth.m_14031_(r) * knockback * 0.5, 0.1, Mth.m_14089_(r) * knockback * 0.5);
            m_20256_(m_20184_().m_82542_(0.6, 1, 0.6));
            m_6858_(false);
        }
        standinSetLastHurtMob(target);
        standinFood.standinAddExhaustion(0.1F);
    }

    /** interactOn: PlayerInteractEvent.EntityInteract, the entity's interact, then the held item's. */
    public InteractionResult standinInteractOn(Entity target, InteractionHand hand) {
        PlayerInteractEvent.EntityInteract event = new PlayerInteractEvent.EntityInteract(this, hand, target);
        if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        InteractionResult result = target.m_6096_(this, hand);
        if (result.standinConsumesAction()) return result;
        ItemStack stack = m_21120_(hand);
        if (!stack.m_41619_() && target instanceof LivingEntity living) {
            return stack.m_41720_().m_6880_(stack, this, living, hand);
        }
        return InteractionResult.PASS;
    }

    /** A new ItemEntity of the stack at the eyes, thrown ahead (or scattered when dropAround). */
    public ItemEntity standinMakeDrop(ItemStack stack, boolean dropAround, boolean includeThrower) {
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3, m_20189_(), stack);
        item.m_32010_(40);
        if (includeThrower) item.standinSetThrower(uuid);
        if (dropAround) {
            float f = f_19796_.m_188501_() * 0.5F, a = f_19796_.m_188501_() * (float) (Math.PI * 2);
            item.m_20334_(-Mth.m_14031_(a) * f, 0.2, Mth.m_14089_(a) * f);
        } else {
            // A straight throw along the look; the game adds a small random spread to this
            // velocity.
            item.m_20256_(m_20154_().m_82490_(0.3).m_82520_(0, 0.1, 0));
        }
        return item;
    }

    /** drop(stack, dropAround, includeThrower): into the death drops while they are collected, else the level. */
    public ItemEntity standinDrop(ItemStack stack, boolean dropAround, boolean includeThrower) {
        if (stack.m_41619_()) return null;
        ItemEntity item = standinMakeDrop(stack, dropAround, includeThrower);
        standinAddDrop(item);
        return item;
    }

    /** drop(stack, includeThrower): a toss, through ItemTossEvent (cancelled: nothing is dropped). */
    @Nullable
    public ItemEntity m_36176_(ItemStack stack, boolean includeThrower) {
        if (stack.m_41619_()) return null;
        if (m_9236_().f_46443_) m_6674_(InteractionHand.MAIN_HAND);
        ItemEntity item = standinMakeDrop(stack, false, includeThrower);
        ItemTossEvent event = new ItemTossEvent(item, this);
        if (MinecraftForge.EVENT_BUS.post(event)) return null;
        if (!m_9236_().f_46443_) m_9236_().m_7967_(event.getEntity());
        return event.getEntity();
    }

    // ---- NBT ----

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Ender chest contents, score and other fields the game writes are not saved here.
        tag.m_128365_("Inventory", inventory.standinSave());
        tag.m_128405_("XpLevel", standinExperienceLevel);
        tag.m_128405_("XpTotal", standinTotalExperience);
        tag.m_128350_("XpP", standinExperienceProgress);
        standinFood.standinSave(tag);
        CompoundTag ab = new CompoundTag();
        ab.m_128379_("invulnerable", abilities.standinInvulnerable);
        ab.m_128379_("flying", abilities.standinFlying);
        ab.m_128379_("mayfly", abilities.standinMayfly);
        ab.m_128379_("instabuild", abilities.f_35937_);
        ab.m_128379_("mayBuild", abilities.standinMayBuild);
        tag.m_128365_("abilities", ab);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        standinSetUUID(profile.getId());
        inventory.standinLoad(tag.m_128469_("Inventory"));
        standinExperienceLevel = tag.m_128451_("XpLevel");
        standinTotalExperience = tag.m_128451_("XpTotal");
        standinExperienceProgress = tag.m_128457_("XpP");
        standinFood.standinLoad(tag);
        if (tag.m_128441_("abilities")) {
            CompoundTag ab = tag.m_128469_("abilities");
            abilities.standinInvulnerable = ab.m_128471_("invulnerable");
            abilities.standinFlying = ab.m_128471_("flying");
            abilities.standinMayfly = ab.m_128471_("mayfly");
            abilities.f_35937_ = ab.m_128471_("instabuild");
            abilities.standinMayBuild = ab.m_128471_("mayBuild");
        }
    }

    // ---- client mirror ----

    @Override
    public void standinMirrorFrom(Entity server) {
        if (server instanceof Player s) inventory.standinReplaceWith(s.inventory);
        super.standinMirrorFrom(server);
        if (!(server instanceof Player s)) return;
        abilities.standinCopyFrom(s.abilities);
        standinFood.standinCopyFrom(s.standinFood);
        standinExperienceLevel = s.standinExperienceLevel;
        standinTotalExperience = s.standinTotalExperience;
        standinExperienceProgress = s.standinExperienceProgress;
        displayname = s.displayname;
    }
}
