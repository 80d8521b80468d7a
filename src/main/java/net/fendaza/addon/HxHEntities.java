/*
 * Declares the mod's entity types and spawn-egg items as two deferred registers in the "fendaza"
 * namespace. Each entry hands a supplier to its register, and that supplier runs only when the
 * matching registry event fires, so no builder executes while this class is loading. Spawn eggs
 * take an entity's RegistryObject rather than a built EntityType, which lets an item refer to an
 * entity type held in the other register. Both ENTITIES and ITEMS must be attached to the mod
 * event bus before those events fire, or every RegistryObject here stays unresolved and calling
 * get() on it fails.
 */
package net.fendaza.addon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Entity types and spawn eggs for the "fendaza" namespace. Both registers must be attached to
 * the mod event bus before registry events fire.
 */
public final class HxHEntities {
    /**
     * The class only holds static registrations, so instances are blocked.
     */
    private HxHEntities() {}

    /**
     * Every entity type below goes through this register, so each path string must be unique
     * within the namespace; a duplicate name fails registration.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "fendaza");

    /**
     * The constructor reference is the factory the built type uses to spawn instances, and the
     * string in the final builder call repeats the registry path. The size arguments are width
     * then height, which the inline comment reads as a large sphere.
     */
    public static final RegistryObject<EntityType<DragonHeadEntity>> DRAGON_HEAD = ENTITIES.register("dragon_head",
            () -> EntityType.Builder.<DragonHeadEntity>m_20704_(DragonHeadEntity::new, MobCategory.MISC)
                    .m_20699_(3.5f, 3.5f) // large sphere
                    .m_20719_()
                    .m_20716_()
                    .m_20702_(10)
                    .m_20717_(1)
                    .m_20712_("dragon_head"));

    /**
     * Registered as CREATURE, unlike the projectile-like MISC entries, and HISOKA_SPAWN_EGG points
     * at this RegistryObject.
     */
    public static final RegistryObject<EntityType<HisokaEntity>> HISOKA = ENTITIES.register("hisoka",
            () -> EntityType.Builder.<HisokaEntity>m_20704_(HisokaEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.6f, 1.8f)
                    .m_20702_(64)
                    .m_20712_("hisoka"));

    /**
     * Like the other MISC entries, no spawn egg is registered for this type, so it can only be
     * created by code or commands.
     */
    public static final RegistryObject<EntityType<AprEntity>> APR = ENTITIES.register("apr",
            () -> EntityType.Builder.<AprEntity>m_20704_(AprEntity::new, MobCategory.MISC)
                    .m_20699_(0.4f, 0.5f).m_20719_().m_20716_().m_20698_()
                    .m_20702_(12).m_20717_(1)
                    .m_20712_("apr"));

    /**
     * Shares the APR builder chain except for one call and its last two numeric arguments, so
     * check both entries when changing one.
     */
    public static final RegistryObject<EntityType<IrsEntity>> IRS = ENTITIES.register("irs",
            () -> EntityType.Builder.<IrsEntity>m_20704_(IrsEntity::new, MobCategory.MISC)
                    .m_20699_(0.5f, 0.6f).m_20719_().m_20698_()
                    .m_20702_(10).m_20717_(2)
                    .m_20712_("irs"));

    /** Hide & Seek arena portal; not summonable by players. */
    public static final RegistryObject<EntityType<HideSeekPortalEntity>> HIDE_SEEK_PORTAL =
            ENTITIES.register("hide_seek_portal",
                    () -> EntityType.Builder.<HideSeekPortalEntity>m_20704_(HideSeekPortalEntity::new, MobCategory.MISC)
                            .m_20699_(2.0f, 2.0f).m_20719_().m_20698_()
                            .m_20702_(16).m_20717_(20)
                            .m_20712_("hide_seek_portal"));

    // --- Items ---
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "fendaza");

    /**
     * The egg receives the HISOKA RegistryObject itself rather than its value, so the entity type
     * is looked up later instead of when the item is built. The two hex ints are the egg's packed
     * RGB base and spot colours.
     */
    public static final RegistryObject<Item> HISOKA_SPAWN_EGG = ITEMS.register("hisoka_spawn_egg",
            () -> new ForgeSpawnEggItem(HISOKA, 0xD6489A, 0xF2D94E, new Item.Properties()));

    // --- Neferpitou ---
    public static final RegistryObject<EntityType<NeferpitouEntity>> NEFERPITOU = ENTITIES.register("neferpitou",
            () -> EntityType.Builder.<NeferpitouEntity>m_20704_(NeferpitouEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.6f, 1.8f)
                    .m_20702_(96) // tracked from far
                    .m_20717_(1)
                    .m_20712_("neferpitou"));

    /** Terpsichora — Neferpitou's butterfly. */
    public static final RegistryObject<EntityType<TerpsichoraEntity>> TERPSICHORA = ENTITIES.register("terpsichora",
            () -> EntityType.Builder.<TerpsichoraEntity>m_20704_(TerpsichoraEntity::new, MobCategory.MISC)
                    .m_20699_(1.6f, 5.0f)
                    .m_20716_()
                    .m_20702_(64)
                    .m_20717_(2)
                    .m_20712_("terpsichora"));

    /**
     * Follows the same pattern as the Hisoka egg, but it is bound to the NEFERPITOU entry, so
     * renaming that registry path changes what this egg spawns.
     */
    public static final RegistryObject<Item> NEFERPITOU_SPAWN_EGG = ITEMS.register("neferpitou_spawn_egg",
            () -> new ForgeSpawnEggItem(NEFERPITOU, 0xD9B48F, 0x2E1F16, new Item.Properties()));

    // --- Gon Freecss ---
    public static final RegistryObject<EntityType<GonEntity>> GON = ENTITIES.register("gon",
            () -> EntityType.Builder.<GonEntity>m_20704_(GonEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.6f, 1.8f)
                    .m_20702_(96)
                    .m_20717_(1)
                    .m_20712_("gon"));

    /**
     * Pairs with GON; if the GON registration is removed or renamed, this egg's supplier has
     * nothing to resolve.
     */
    public static final RegistryObject<Item> GON_SPAWN_EGG = ITEMS.register("gon_spawn_egg",
            () -> new ForgeSpawnEggItem(GON, 0x3E8E3E, 0x1B1B1B, new Item.Properties()));

    // --- Hina ---
    public static final RegistryObject<EntityType<HinaEntity>> HINA = ENTITIES.register("hina",
            () -> EntityType.Builder.<HinaEntity>m_20704_(HinaEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.6f, 1.8f)
                    .m_20702_(64)
                    .m_20712_("hina"));

    /**
     * Pairs with HINA. The path must differ from every other item path in ITEMS, which uses the
     * same namespace as the entities but is a separate register.
     */
    public static final RegistryObject<Item> HINA_SPAWN_EGG = ITEMS.register("hina_spawn_egg",
            () -> new ForgeSpawnEggItem(HINA, 0xF4B6D8, 0xE8C84A, new Item.Properties()));

    // --- Chrollo ---
    public static final RegistryObject<EntityType<ChrolloEntity>> CHROLLO = ENTITIES.register("chrollo",
            () -> EntityType.Builder.<ChrolloEntity>m_20704_(ChrolloEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.6f, 1.8f)
                    .m_20702_(64)
                    .m_20712_("chrollo"));

    /** Pedestrian NPC. */
    public static final RegistryObject<EntityType<BystanderEntity>> BYSTANDER = ENTITIES.register("bystander",
            () -> EntityType.Builder.<BystanderEntity>m_20704_(BystanderEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.6f, 1.8f)
                    .m_20716_()
                    .m_20702_(48)
                    .m_20712_("bystander"));

    /**
     * Same CREATURE size as the other humanoid NPCs, with no matching spawn egg declared in this
     * class.
     */
    public static final RegistryObject<EntityType<CookieEntity>> COOKIE = ENTITIES.register("cookie",
            () -> EntityType.Builder.<CookieEntity>m_20704_(CookieEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.6f, 1.8f)
                    .m_20716_()
                    .m_20702_(64)
                    .m_20712_("cookie"));

    /** Laplace Devil entity. */
    public static final RegistryObject<EntityType<LaplaceDevilEntity>> LAPLACE_DEVIL = ENTITIES.register("laplace_devil",
            () -> EntityType.Builder.<LaplaceDevilEntity>m_20704_(LaplaceDevilEntity::new, MobCategory.MISC)
                    .m_20699_(4.0f, 14.0f)      // tall + wide collision box
                    .m_20719_().m_20716_().m_20698_()
                    .m_20702_(24).m_20717_(20)
                    .m_20712_("laplace_devil"));

    /** A clone body split off the Laplace Devil. */
    public static final RegistryObject<EntityType<LaplaceDoubleEntity>> LAPLACE_DOUBLE = ENTITIES.register("laplace_double",
            () -> EntityType.Builder.<LaplaceDoubleEntity>m_20704_(LaplaceDoubleEntity::new, MobCategory.MISC)
                    .m_20699_(0.6f, 1.8f).m_20716_().m_20698_()
                    .m_20702_(16)
                    .m_20712_("laplace_double"));

    /** Smoke monster entity. */
    public static final RegistryObject<EntityType<SmokeMonsterEntity>> SMOKE_MONSTER = ENTITIES.register("smoke_monster",
            () -> EntityType.Builder.<SmokeMonsterEntity>m_20704_(SmokeMonsterEntity::new, MobCategory.MISC)
                    .m_20699_(0.6f, 2.0f)
                    .m_20719_().m_20716_().m_20698_()
                    .m_20702_(48)
                    .m_20712_("smoke_monster"));

    /** A clone body split off a {@link SmokeMonsterEntity}. */
    public static final RegistryObject<EntityType<SmokeCloneEntity>> SMOKE_CLONE = ENTITIES.register("smoke_clone",
            () -> EntityType.Builder.<SmokeCloneEntity>m_20704_(SmokeCloneEntity::new, MobCategory.MISC)
                    .m_20699_(0.6f, 1.8f).m_20719_().m_20716_().m_20698_()
                    .m_20702_(48)
                    .m_20712_("smoke_clone"));

    /** Slot-reel entity. */
    public static final RegistryObject<EntityType<CrazySlotsEntity>> CRAZY_SLOTS = ENTITIES.register("crazy_slots",
            () -> EntityType.Builder.<CrazySlotsEntity>m_20704_(CrazySlotsEntity::new, MobCategory.MISC)
                    .m_20699_(0.9f, 1.3f).m_20719_().m_20716_().m_20698_()
                    .m_20702_(24).m_20717_(1)
                    .m_20712_("crazy_slots"));

    /**
     * Declared after the other entities but still points at CHROLLO. Order inside the class does
     * not matter, since RegistryObject fields exist before any supplier runs, provided CHROLLO is
     * initialised as a static field first, which it is because it sits earlier in the file.
     */
    public static final RegistryObject<Item> CHROLLO_SPAWN_EGG = ITEMS.register("chrollo_spawn_egg",
            () -> new ForgeSpawnEggItem(CHROLLO, 0x1B1B1B, 0xC9C2B0, new Item.Properties()));
}
