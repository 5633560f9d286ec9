package com.larvalabs.tactics;

public class Combat {
    private int attackerDamage;
    private int defenderDamage;
    private int attackersLeft;
    private int defendersLeft;

    /**
     * @param attacker The unit attacking
     * @param defender The unit being attacked (and defending)
     * @param terrain The terrain of the attackee
     * @param building The building of the attackee, or null if none
     * @param attackBonus The research bonus of the attacker
     * @param defendBonus The research bonus of the defender
     * @param network True if a multiplayer game
     * @return The results of the combat
     */
    public static Combat doCombat(Unit attacker, Unit defender, int terrain, Building building, int attackBonus, int defendBonus, boolean network)
    {
        // Calculate attacker damage
        int defensePercent = 0;
        if (defender.getGroup() != Unit.GROUP_SPACESHIP)
        {
            defensePercent = Terrain.getDefence(terrain);
            if (building != null)
            {
                defensePercent = Building.DEFENCE[building.getType()];
            }
        }
        defensePercent += ((network ? 0 : defender.getTeamBonus()) + defendBonus) * 10;
        int attackerDamage = (attacker.getAttackStrength(defender.getType()) * attacker.getSize()) * (100 - defensePercent) / 100;

        // Calculate defender damage
        int defenderDamage = 0;
        int defenderHealth = defender.getHealth() - attackerDamage;
        if (defenderHealth < 0)
        {
            defenderHealth = 0;
        }
        int defenderSize = defender.getSizeForHealth(defenderHealth);
        defensePercent = ((network ? 0 : attacker.getTeamBonus()) + attackBonus) * 10;
        if (!attacker.isRangeAttack() && !defender.isRangeAttack() && defender.canAttack(attacker.getType()))
        {
            if (defenderHealth > 0)
            {
                defenderDamage = (defender.getAttackStrength(attacker.getType()) * defenderSize) * (100 - defensePercent) / 100;
            }
        }
        int attackerHealth = attacker.getHealth() - defenderDamage;
        if (attackerHealth < 0)
        {
            attackerHealth = 0;
        }
        int attackerSize = attacker.getSizeForHealth(attackerHealth);

        return new Combat(attackerDamage, defenderDamage, attackerSize, defenderSize);
    }

    private Combat(int attackerDamage, int defenderDamage, int attackersLeft, int defendersLeft)
    {
        this.attackerDamage = attackerDamage;
        this.defenderDamage = defenderDamage;
        this.attackersLeft = attackersLeft;
        this.defendersLeft = defendersLeft;
    }

    public int getAttackerDamage()
    {
        return attackerDamage;
    }

    public int getDefenderDamage()
    {
        return defenderDamage;
    }

    public int getAttackersLeft()
    {
        return attackersLeft;
    }

    public int getDefendersLeft()
    {
        return defendersLeft;
    }
}
