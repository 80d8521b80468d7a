/*
 * Wires the addon's Nen abilities into Forge. The MOD-bus Setup class registers networking and the
 * Nen master's attributes. The FORGE-bus Game class routes player ticks, server ticks, damage,
 * targeting, drops, pickups and the player lifecycle (login, logout, save, clone, death, respawn,
 * dimension change) to the ability classes. Damage runs through two HIGH-priority attack
 * cancellers and then a LOW-priority onHurt that multiplies the amount in a fixed order.
 * Per-player state lives in NenAddonData and Combat: handlers use peek where data may be absent
 * and get where it is needed. LAST_EXHAUSTION is this file's only map; it is cleared on logout and
 * whenever the player lacks Nen.
 */
package net.fendaza.addon;

import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fendaza.abilities.Combat;
import net.fendaza.abilities.CombatManager;
import net.fendaza.addon.mixin.NenMasterAccess;
import net.fendaza.addon.network.AddonNetwork;
import net.fendaza.addon.network.PacketAuraForm;
import net.fendaza.addon.network.PacketChainHand;
import net.fendaza.addon.network.PacketEmperorFx;
import net.fendaza.addon.network.PacketInFx;
import net.fendaza.entity.ModEntities;
import net.fendaza.entity.custom.NenMasterEntity;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.food.FoodData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/** Forge event listeners for the addon layer. */
public final class AddonServerEvents {

    /**
     * Private so the outer class is never instantiated; it only holds the two nested subscriber
     * classes.
     */
    private AddonServerEvents() {
    }

    @Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        /**
         * enqueueWork defers AddonNetwork.register out of the parallel common-setup dispatch onto
         * the main thread, so packet registration happens in a single pass.
         */
        @SubscribeEvent
        public static void onCommonSetup(FMLCommonSetupEvent event) {
            event.enqueueWork(AddonNetwork::register);
        }

        @SubscribeEvent
        public static void onAttributes(EntityAttributeCreationEvent event) {
            // Binds the attribute set built by NenMasterEntity.createAttributes (finished through
            // m_22265_) to the NEN_MASTER type, which the entity needs before it can spawn.
            event.put(ModEntities.NEN_MASTER.get(), NenMasterEntity.createAttributes().m_22265_());
        }
    }

    @Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class Game {

        /** Debug counters and the last error thrown by the per-player addon tick. */
        public static volatile int dbgStartCalls, dbgStartServer, dbgEndCalls;
        /**
         * Volatile so a value written on the tick thread can be read from another thread without
         * extra locking.
         */
        public static volatile String dbgError;

        /**
         * Called only from onPlayerTickEnd, which handles both phases of the same event. It first
         * counts every call, then runs the rest only for START on a ServerPlayer.
         */
        private static void runStartTick(TickEvent.PlayerTickEvent event) {
            dbgStartCalls++;
            if (event.phase != TickEvent.Phase.START || !(event.player instanceof ServerPlayer sp))
                return;
            dbgStartServer++;
            try {
                // Any Throwable is recorded in dbgError and logged, then rethrown. The rethrow
                // means none of the ability ticks below run for that player on that tick.
                NenAddonData.get(sp).tick(sp);
            } catch (Throwable t) {
                dbgError = t.toString() + " at " + (t.getStackTrace().length > 0 ? t.getStackTrace()[0] : "?");
                LogUtils.getLogger().error("[hxh debug] NenAddonData.tick threw", t);
                throw t;
            }
            // These ticks run in this fixed order each START phase, after NenAddonData's own tick
            // has finished without error.
            ChainManager.tick(sp);
            DoctorBlythe.tick(sp);
            Terpsichora.tick(sp);
            ExplosiveOrbs.tick(sp);
            DragonHead.tick(sp);
            BungeeGum.tick(sp);
            LightningAura.tick(sp);
            HideAndSeek.tick(sp);
            Guanyin.tick(sp);
            PainPacker.tick(sp);
            GumCards.tick(sp);
            BungeeBarrier.tick(sp);
            Prayer.tick(sp);
        }

        @SubscribeEvent
        public static void onPlayerTickEnd(TickEvent.PlayerTickEvent event) {
            dbgEndCalls++;
            if (event.phase == TickEvent.Phase.START) {
                runStartTick(event);
                return;
            }
            if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer sp))
                return;
            // CombatManager's tick runs before the Nen check, so players without Nen still get it.
            CombatManager.playerTick(sp);
            Combat c = Combat.get(sp);
            if (c == null || !c.hasNenUnlocked()) {
                // Dropping the entry means the first tick after Nen is unlocked only records a
                // baseline and scales nothing.
                LAST_EXHAUSTION.remove(sp.m_20148_());
                return;
            }
            // Nen users only gain HUNGER_RATE of each tick's exhaustion increase: track last
            // tick's value and re-apply only this tick's gain at the reduced rate.
            FoodData food = sp.m_36324_();
            float cur = food.m_150380_();
            Float last = LAST_EXHAUSTION.get(sp.m_20148_());
            // Example: last 2.0, cur 3.0 gives 2.0 + 1.0 × 0.25 = 2.25, which is written back. If
            // cur is not above last (the value fell or stayed), nothing is rewritten and cur
            // itself becomes the new baseline.
            if (last != null && cur > last) {
                cur = last + (cur - last) * HUNGER_RATE;
                food.m_150378_(cur);
            }
            // The stored value is the already-scaled one, so the next tick measures its gain from
            // the reduced figure and does not count the same gain twice.
            LAST_EXHAUSTION.put(sp.m_20148_(), cur);
        }

        /**
         * A Nen user keeps a quarter of each tick's exhaustion gain.
         */
        private static final float HUNGER_RATE = 0.25f;
        @SubscribeEvent
        public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
            LAST_EXHAUSTION.remove(event.getEntity().m_20148_());
            Prayer.forget(event.getEntity().m_20148_());
        }

        /**
         * Keyed by player UUID; one entry per Nen-unlocked player seen in an END tick.
         */
        private static final Map<UUID, Float> LAST_EXHAUSTION = new HashMap<>();
        @SubscribeEvent
        public static void onServerStopped(ServerStoppedEvent event) {
            // Clears DragonDive's global state so nothing carries over into the next server start
            // in the same process.
            DragonDive.clearAll();
        }

        /**
         * En: 20% chance to dodge an attributed hit while En is up.
         * High priority so the cancelled attack deals no damage.
         */
        @SubscribeEvent(priority = EventPriority.HIGH)
        public static void onAttackDodge(LivingAttackEvent event) {
            // The dodge needs a ServerPlayer victim on a level whose f_46443_ flag is false;
            // otherwise the attack passes through untouched.
            if (!(event.getEntity() instanceof ServerPlayer vp) || vp.m_9236_().f_46443_)
                return;
            DamageSource src = event.getSource();
            // Only hits with a responsible or direct entity can be dodged.
            if (src.m_7639_() == null && src.m_7640_() == null)
                return;
            // Sources carrying the DamageTypeTags.f_268738_ tag are never dodged.
            if (src.m_269533_(DamageTypeTags.f_268738_))
                return;
            // Vows.enRangeLimited must allow En for this player before the roll is considered.
            if (!Vows.enRangeLimited(vp))
                return;
            NenAddonData vd = NenAddonData.peek(vp);
            Combat vc = Combat.get(vp);
            if (vd == null || vc == null || !vc.hasNenUnlocked())
                return;
            if (!vd.en)
                return;
            // m_188501_ rolls a float from the player's random source; any roll of 0.20 or above
            // lets the hit through, leaving about one hit in five to be dodged.
            if (vp.m_217043_().m_188501_() >= 0.20f)
                return;
            // Cancelling the LivingAttackEvent stops the hit before LivingHurtEvent, so onHurt
            // never sees it. Only the action-bar message and the sound follow.
            event.setCanceled(true);
            vp.m_5661_(Component.m_237113_("\u00a7dEn: dodged"), true);
            vp.m_9236_().m_5594_(null, vp.m_20183_(), SoundEvents.f_12317_,
                    SoundSource.PLAYERS, 0.6f, 1.7f);
        }

        /** A gummed entity can't land attacks: cancel the attack itself. */
        @SubscribeEvent(priority = EventPriority.HIGH)
        public static void onGummedAttack(LivingAttackEvent event) {
            // Only the responsible entity (m_7639_) is checked, so a projectile whose shooter is
            // gummed is cancelled as well.
            if (event.getEntity().m_9236_().f_46443_)
                return;
            Entity attacker = event.getSource().m_7639_();
            if (attacker != null && BungeeGum.cannotAttack(attacker))
                event.setCanceled(true);
        }


        /**
         * Late stage of the damage chain: scales outgoing damage by the attacker's affinity, form and
         * abilities, scales incoming damage by the victim's, and grants Ten xp for dealing and taking hits.
         */
        @SubscribeEvent(priority = EventPriority.LOW)
        public static void onHurt(LivingHurtEvent event) {
            // LOW priority means this runs after normal-priority hurt listeners and scales
            // whatever amount they left.
            LivingEntity victim = event.getEntity();
            if (victim.m_9236_().f_46443_)
                return;
            // A Skill Hunter controller is never harmed by the mobs it controls.
            Entity rawCause = event.getSource().m_7639_();
            // Compares the victim's UUID with the SkillHunter controller of the causing entity. A
            // match cancels the whole event, so none of the scaling below runs.
            if (rawCause != null && victim.m_20148_().equals(SkillHunter.controllerOf(rawCause.m_20148_()))) {
                event.setCanceled(true);
                return;
            }

            DamageSource src = event.getSource();
            float amount = event.getAmount();

            Entity cause = src.m_7639_();
            Entity direct = src.m_7640_();

            // Bungee Gum retaliation, only on direct melee hits.
            if (victim instanceof ServerPlayer gumVictim && cause instanceof LivingEntity gumHitter
                    && gumHitter != victim && direct == cause)
                BungeeGum.onMeleeReceived(gumVictim, gumHitter);

            // Only a ServerPlayer cause counts as attacker. A player's projectile still qualifies
            // because the shooter is the cause and the projectile is the direct entity.
            ServerPlayer attacker = null;
            boolean viaSummon = false;
            if (cause instanceof ServerPlayer sp) {
                attacker = sp;
            }
            if (attacker != null && attacker != victim) {
                Prayer.noteHit(attacker);
                Combat c = Combat.get(attacker);
                if (c != null && c.hasNenUnlocked()) {
                    NenAddonData d = NenAddonData.get(attacker);
                    // All factors for this branch are multiplied into one mult and applied to
                    // amount once. Example: dealt 1.2 times form 1.5 times every other factor at
                    // 1.0 gives mult 1.8, so 10 damage becomes 18.
                    int type = d.effType(c);
                    float mult = Affinity.dealt(type);
                    if (viaSummon)
                        mult *= Affinity.summon(type);
                    // Projectile damage scales by the shooter's affinity.
                    else if (direct != cause && direct instanceof Projectile)
                        mult *= Affinity.projectile(type);
                    // Melee means the attacker struck directly with no projectile in between.
                    // Vows.isHatsuHit chooses between the hatsu form factor and the ordinary
                    // outgoing form factor, which also receives the melee flag.
                    boolean melee = (direct == cause && !(direct instanceof Projectile));
                    mult *= Vows.isHatsuHit(src)
                            ? d.hatsuFormMult(c) : d.outgoingFormMult(c, melee);
                    if (d.emperor)
                        mult *= Tuning.EMPEROR_BOOST; // +50% outgoing
                    // Non-hatsu melee uses GonVow.meleeFactor; hatsu hits and ranged hits use
                    // GonVow.damageMult.
                    mult *= !Vows.isHatsuHit(src) && melee
                            ? GonVow.meleeFactor(attacker, d, c) : GonVow.damageMult(attacker);
                    mult *= LightningAura.damageMult(attacker);
                    // Prayer only boosts direct hits.
                    if (direct == cause)
                        mult *= Prayer.damageMult(attacker);
                    amount *= mult;
                    // Ten xp for landing a hit, throttled by a cooldown.
                    if (!viaSummon && d.hitXpCooldown <= 0) {
                        d.addXp(NenSkill.TEN, 0.5f, c);
                        d.hitXpCooldown = 10;
                    }
                }
                // These two factors apply to any player attacker, whether or not Nen is unlocked.
                amount *= Terpsichora.damageMult(attacker);
                amount *= CrazySlots.chimeraDamageMult(attacker, src);
            }
            // A summon being hit takes damage reduced by its owner's summon affinity.
            ServerPlayer summonOwner = summonOwner(victim.m_20194_(), victim);
            if (summonOwner != null) {
                Combat oc = Combat.get(summonOwner);
                if (oc != null && oc.hasNenUnlocked())
                    amount /= Affinity.summon(NenAddonData.get(summonOwner).effType(oc));
            }

            // A summon dealing damage gets its owner's summon affinity.
            if (rawCause != null && !(rawCause instanceof ServerPlayer)) {
                ServerPlayer causeOwner = summonOwner(victim.m_20194_(), rawCause);
                if (causeOwner != null) {
                    Combat oc = Combat.get(causeOwner);
                    if (oc != null && oc.hasNenUnlocked())
                        amount *= Affinity.summon(NenAddonData.get(causeOwner).effType(oc));
                }
            }

            if (victim instanceof ServerPlayer vp) {
                Combat vc = Combat.get(vp);
                if (vc != null && vc.hasNenUnlocked()) {
                    NenAddonData vd = NenAddonData.get(vp);
                    int type = vd.effType(vc);
                    // Each type-specific reduction is a fraction taken off the multiplier. For
                    // example, a reduction of 0.3 leaves 0.7 of the damage, and several reductions
                    // stack by multiplication.
                    float taken = Affinity.taken(type);
                    if (src.m_276093_(DamageTypes.f_268450_))
                        taken *= 1.0f - Affinity.lightningReduction(type);
                    if (src.m_276093_(DamageTypes.f_268671_))
                        taken *= 1.0f - Affinity.fallReduction(type);
                    if (Affinity.isStatusDamage(src))
                        taken *= 1.0f - Affinity.statusReduction(type);
                    taken *= vd.incomingFormMult(vc);
                    taken *= BungeeGum.incomingMult(vp);
                    if (vd.emperor)
                        taken /= Tuning.EMPEROR_BOOST;
                    // A durability factor above 1 lowers incoming damage, and one below 1 raises
                    // it.
                    taken /= GonVow.durabilityFactor(vp, vd, vc);
                    // Zetsu leaves the body unprotected.
                    if (vd.zetsu)
                        taken *= 1.0f + vd.zetsuPenalty();
                    // Saves the amount before the victim's multiplier so Jajanken can restore part
                    // of whatever reduction was applied.
                    float beforeDur = amount;
                    amount *= taken;
                    // Jajanken pierces part of the reduction applied above.
                    float ignore = Jajanken.pierce(victim);
                    // Only applies when damage was actually reduced. Example: beforeDur 10, taken
                    // 0.5 gives 5; pierce 0.4 adds 0.4 × 5 = 2, so the final amount is 7.
                    if (ignore > 0f && amount < beforeDur)
                        amount += ignore * (beforeDur - amount);
                    // Ten xp for taking a hit, throttled like the dealt-side gain.
                    if (vd.hitXpCooldown <= 0) {
                        vd.addXp(NenSkill.TEN, 0.25f, vc);
                        vd.hitXpCooldown = 10;
                    }
                }
            }
            // Written once at the end, so every factor above combines in the order shown.
            event.setAmount(amount);
        }

        /**
         * The online player who controls {@code e}: via Puppeteer, IllumiNeedles, {@link SkillHunter}
         * or {@link BlackVoice}; null if none.
         */
        private static ServerPlayer summonOwner(MinecraftServer server,
                Entity e) {
            // Players never count as summons. A missing server or entity also yields null.
            if (server == null || e == null || e instanceof ServerPlayer)
                return null;
            // The first controller found wins, in the order Puppeteer, IllumiNeedles, SkillHunter,
            // BlackVoice. The last two are looked up by the entity's UUID, not the entity itself.
            UUID id = Puppeteer.controllerOf(e);
            if (id == null)
                id = IllumiNeedles.controllerOf(e);
            if (id == null)
                id = SkillHunter.controllerOf(e.m_20148_());
            if (id == null)
                id = BlackVoice.controllerOf(e.m_20148_());
            // The UUID is resolved through the server's player list. A controller who is not
            // online therefore gives null, so no affinity applies.
            return id == null ? null : server.m_6846_().m_11259_(id);
        }

        /** Stops a running Nen Aura each tick on Nen masters whose hatsu is forced. */
        @SubscribeEvent
        public static void onNpcTick(LivingEvent.LivingTickEvent event) {
            // Only Nen master NPCs are handled, and only when the level's f_46443_ flag is false.
            if (!(event.getEntity() instanceof NenMasterEntity npc))
                return;
            if (npc.m_9236_().f_46443_)
                return;
            if (!ExtrasHooks.hatsuForced(npc))
                return;
            // The mixin accessor interface exposes the NPC's aura state. The aura is switched off
            // each tick for as long as ExtrasHooks reports the hatsu as forced.
            NenMasterAccess acc = (NenMasterAccess) npc;
            if (acc.hxh$isNenActive())
                acc.hxh$deactivateNenAura();
        }

        /**
         * Blocks retargeting for chained mobs, Skill Hunter mobs turning on their controller or its
         * other mobs, and mobs acquiring a player in Zetsu from beyond the stealth range.
         */
        @SubscribeEvent
        public static void onChangeTarget(LivingChangeTargetEvent event) {
            // A chain-jailed mob can't acquire a new target.
            if (event.getNewTarget() != null && ChainManager.isJailed(event.getEntity())) {
                // Only acquiring a target is blocked; a change to a null target is allowed, so a
                // jailed mob can still drop its target.
                event.setCanceled(true);
                return;
            }
            // A Skill Hunter mob never targets its controller or the controller's other mobs.
            UUID boss = SkillHunter.controllerOf(event.getEntity().m_20148_());
            LivingEntity nt = event.getNewTarget();
            // Cancelled when the new target is the controller itself, or another mob with the same
            // controller.
            if (boss != null && nt != null && (nt.m_20148_().equals(boss)
                    || boss.equals(SkillHunter.controllerOf(nt.m_20148_())))) {
                event.setCanceled(true);
                return;
            }
            // The Zetsu rule below only applies when the new target is a ServerPlayer.
            if (!(event.getNewTarget() instanceof ServerPlayer p))
                return;
            LivingEntity mob = event.getEntity();
            if (mob.m_9236_().f_46443_)
                return;
            NenAddonData d = NenAddonData.peek(p);
            if (d == null || !d.zetsu)
                return; // only Zetsu hides the player from mobs
            // m_20280_ is compared with r squared, so it is a squared distance. Example: r = 8
            // gives 64; a mob 10 blocks away (100) is refused, while one 6 blocks away (36) may
            // target the player.
            double r = d.zetsuStealthRange();
            if (mob.m_20280_(p) > r * r)
                event.setCanceled(true);
        }

        /** Once-per-server-tick global updates, at {@code Phase.END}. */
        @SubscribeEvent
        public static void onServerTick(TickEvent.ServerTickEvent event) {
            // Runs once per server tick, in the END phase only. The five global updates run in the
            // order shown.
            if (event.phase != TickEvent.Phase.END)
                return;
            SkillHunter.tickGlobal(event.getServer());
            ExplosiveOrbs.tickGlobal(event.getServer());
            DragonDive.tickAll(event.getServer());
            BungeeGum.tickGlobal(event.getServer());
            BungeeBind.tickGlobal(event.getServer());
        }

        /** Fakes never drop items; otherwise book drops are stripped. */
        @SubscribeEvent
        public static void onFakeDrops(LivingDropsEvent event) {
            // Cancelling removes every drop from a fake. For other entities,
            // SkillHunter.stripBookDrops edits the drop list in place.
            if (SkillHunter.isFake(event.getEntity()))
                event.setCanceled(true);
            else
                SkillHunter.stripBookDrops(event.getDrops());
        }

        @SubscribeEvent
        public static void onStartTracking(PlayerEvent.StartTracking event) {
            // The chain mark is sent for any tracked entity, player or not. The visual sync below
            // needs both the target and the viewer to be players.
            if (event.getEntity() instanceof ServerPlayer markViewer)
                ChainManager.sendMarkTo(event.getTarget(), markViewer);
            // Sync a tracked player's visual effects to the new viewer.
            if (event.getTarget() instanceof ServerPlayer target && event.getEntity() instanceof ServerPlayer viewer) {
                // With no addon data (peek returns null), the four flag-based packets are skipped,
                // but the five ability sendTo calls still run.
                NenAddonData d = NenAddonData.peek(target);
                if (d != null && d.emperor)
                    AddonNetwork.sendToPlayer(new PacketEmperorFx(target.m_19879_(), true), viewer);
                if (d != null && d.chainHand)
                    AddonNetwork.sendToPlayer(new PacketChainHand(target.m_19879_(), true), viewer);
                if (d != null && d.formSent() != AuraForm.NONE)
                    AddonNetwork.sendToPlayer(new PacketAuraForm(target.m_19879_(), d.formSent()), viewer);
                if (d != null && d.hiddenNow())
                    AddonNetwork.sendToPlayer(new PacketInFx(target.m_19879_(), true), viewer);
                DoctorBlythe.sendTo(target, viewer);
                Terpsichora.sendTo(target, viewer);
                Guanyin.sendTo(target, viewer);
                PainPacker.sendTo(target, viewer);
                ExplosiveOrbs.sendTo(target, viewer);
            }
        }

        /** Lets Skill Hunter handle a book being picked up, cancelling the pickup if it did. */
        @SubscribeEvent
        public static void onBookPickup(EntityItemPickupEvent event) {
            // Skipped when the level's f_46443_ flag is set. A true result from
            // SkillHunter.onBookTouched cancels the pickup.
            if (event.getEntity().m_9236_().f_46443_)
                return;
            if (SkillHunter.onBookTouched(
                    event.getEntity(), event.getItem()))
                event.setCanceled(true);
        }

        /** No XP for defeating a fake. */
        @SubscribeEvent
        public static void onFakeXp(LivingExperienceDropEvent event) {
            // Pairs with onFakeDrops: a fake leaves neither items nor experience.
            if (SkillHunter.isFake(event.getEntity()))
                event.setCanceled(true);
        }

        @SubscribeEvent
        public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
            if (event.getEntity() instanceof ServerPlayer sp) {
                // Combat is restored from the persistent tag before syncCombat, so the client
                // receives the loaded kit, level and energy.
                CombatManager.loadPlayerPersistentData(sp, sp.getPersistentData());
                syncCombat(sp);
                // Active techniques and book state don't survive a reconnect.
                NenAddonData d = NenAddonData.get(sp);
                d.zetsu = false;
                d.en = false;
                d.in = false;
                d.gyo = false;
                d.emperor = false;
                d.bookState = 0;
                d.bookmark = -1;
                d.activePage = -1;
                d.markSync(); // push the reset state to the client
                // Chain cooldowns are also cleared, so none carry over from the last session.
                ChainManager.clearCooldowns(sp);
            }
        }

        @SubscribeEvent
        public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
            // Each ability drops its per-player state for the leaving player. onPlayerLogout
            // handles the same event for the hunger map and Prayer.
            ChainManager.clear(event.getEntity());
            DoctorBlythe.clear(event.getEntity());
            Terpsichora.onLogout(event.getEntity());
            ExplosiveOrbs.clear(event.getEntity());
            AuraBlast.clear(event.getEntity());
            DragonHead.clear(event.getEntity());
            BungeeGum.clear(event.getEntity());
            LightningAura.clear(event.getEntity());
            HideAndSeek.clear(event.getEntity());
            Guanyin.clear(event.getEntity());
            PainPacker.clear(event.getEntity());
            GumCards.clear(event.getEntity());
            SkillHunter.clear(event.getEntity());
            NenAddonData d = NenAddonData.peek(event.getEntity());
            if (d != null) {
                // The form aura is cleared before save, so the saved data never records an aura as
                // still active.
                d.clearFormAura();
                d.save();
            }
        }

        /** Ensure the addon data is flushed whenever the player file is written. */
        @SubscribeEvent
        public static void onSave(PlayerEvent.SaveToFile event) {
            // Combat and the addon data are both written into the player's persistent tag when the
            // player file is saved.
            CombatManager.savePlayerPersistentData(event.getEntity(), event.getEntity().getPersistentData());
            NenAddonData d = NenAddonData.peek(event.getEntity());
            if (d != null)
                d.save();
        }

        /**
         * Carries the addon data across player clones (death / end-return), resetting the lifespan
         * on death.
         */
        @SubscribeEvent
        public static void onClone(PlayerEvent.Clone event) {
            NenAddonData old = NenAddonData.peek(event.getOriginal());
            if (old != null)
                old.save();
            if (event.getOriginal().getPersistentData().m_128441_("HxHCraftAddon")) {
                CompoundTag copy = event.getOriginal().getPersistentData()
                        .m_128469_("HxHCraftAddon").m_6426_();
                // Only a death clone resets lifespan to the maximum; returning from the End keeps
                // the stored value.
                if (event.isWasDeath())
                    copy.m_128350_("lifespan", Tuning.LIFESPAN_MAX);
                event.getEntity().getPersistentData().m_128365_("HxHCraftAddon", copy);
            }
            // The new body gets its own Combat, loaded from the old one's state.
            CombatManager.savePlayerPersistentData(event.getOriginal(), event.getEntity().getPersistentData());
            CombatManager.refreshPlayer(event.getEntity());
            CombatManager.loadPlayerPersistentData(event.getEntity(), event.getEntity().getPersistentData());
        }

        /** Hatsu xp for a kill by a player. */
        @SubscribeEvent
        public static void onKill(LivingDeathEvent event) {
            // Only a ServerPlayer responsible for the death is credited; deaths from other sources
            // grant nothing here.
            if (event.getSource().m_7639_() instanceof ServerPlayer killer)
                Combat.handleMobKill(killer, event.getEntity());
        }

        /** Highest-priority lethal gate for Terpsichora. */
        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public static void onLethalDeath(LivingDeathEvent event) {
            // HIGHEST priority runs Terpsichora on the event before onKill and onDeath, which run
            // at normal priority.
            if (event.getEntity() instanceof ServerPlayer sp) {
                Terpsichora.onLethal(sp, event);
            }
        }

        /** Death clears active abilities and resets the lifespan. */
        @SubscribeEvent
        public static void onDeath(LivingDeathEvent event) {
            if (event.getEntity() instanceof Player p) {
                ChainManager.clear(p);
                DoctorBlythe.clear(p);
                Terpsichora.clear(p);
                ExplosiveOrbs.clear(p);
                DragonHead.clear(p);
                BungeeGum.clear(p);
                LightningAura.clear(p);
                // onLost runs only if Combat permits HideAndSeek, and it runs before
                // HideAndSeek.clear in this handler.
                if (p instanceof ServerPlayer hsDead && HideAndSeek.canUse(
                        Combat.get(hsDead)))
                    HideAndSeek.onLost(hsDead);
                HideAndSeek.clear(p);
                Guanyin.clear(p);
                PainPacker.clear(p);
                GumCards.clear(p);
                SkillHunter.clear(p);
                NenAddonData d = NenAddonData.peek(p);
                if (d != null) {
                    d.clearFormAura(); // aura ends on death
                    // Lifespan is reset here and again in onRespawn, whose reset is skipped on an
                    // End return.
                    d.resetLifespan();
                }
                if (p instanceof ServerPlayer dead)
                    ChainManager.clearCooldowns(dead); // cooldowns die with the body
            }
        }

        /** After respawn, resets the lifespan (unless returning from the End) and re-syncs the data. */
        @SubscribeEvent
        public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
            if (event.getEntity() instanceof ServerPlayer sp) {
                NenAddonData d = NenAddonData.get(sp);
                // isEndConquered is true when coming back from the End, and then the lifespan is
                // kept.
                if (!event.isEndConquered()) {
                    d.resetLifespan();
                }
                // The respawned player is a new object on the client, so both the addon data and
                // Combat are pushed again.
                d.markSync();
                syncCombat(sp);
            }
        }

        /** A change of dimension gives the client a new player as well. */
        @SubscribeEvent
        public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
            // Only Combat is resent on a dimension change; the addon data is not marked for sync
            // here.
            if (event.getEntity() instanceof ServerPlayer sp) syncCombat(sp);
        }

        /** The client's new player starts empty: send it the kit, level, energy and aura colour. */
        private static void syncCombat(ServerPlayer sp) {
            Combat c = Combat.get(sp);
            // Sends the aura colour, then the kit, hatsu level and current energy, each as its own
            // packet to this player only.
            net.fendaza.abilities.AbilityRegistry.syncAuraColor(sp);
            net.fendaza.networking.ModMessages.sendToPlayer(new net.fendaza.networking.PacketSyncKit(c.getCurrentKit()), sp);
            net.fendaza.networking.ModMessages.sendToPlayer(new net.fendaza.networking.PacketSyncHatsuLevel(c.getHatsuLevel()), sp);
            net.fendaza.networking.ModMessages.sendToPlayer(new net.fendaza.networking.PacketSyncEnergy(c.getCurrentEnergy()), sp);
        }
    }
}
