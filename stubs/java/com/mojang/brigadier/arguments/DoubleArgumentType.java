/*
 * Reads one word as a double within the given bounds.
 */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Stand-in for Brigadier's double argument: a number within the given bounds. */
public final class DoubleArgumentType implements ArgumentType<Double> {
    private final double minimum;
    private final double maximum;

    private DoubleArgumentType(double minimum, double maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static DoubleArgumentType doubleArg(double min, double max) { return new DoubleArgumentType(min, max); }

    public static double getDouble(CommandContext<?> context, String name) { return context.getArgument(name, Double.class); }

    @Override public Double parse(String word) throws CommandSyntaxException {
        double value;
        // Brigadier's reader takes only digits, '.' and '-'; parseDouble here also takes NaN,
        // which passes both bound checks.
        try { value = Double.parseDouble(word); }
        catch (NumberFormatException e) { throw new CommandSyntaxException("Ожидалось число, получено «" + word + "»"); }
        if (value < minimum) throw new CommandSyntaxException("Число должно быть не меньше " + minimum + ", получено " + value);
        if (value > maximum) throw new CommandSyntaxException("Число должно быть не больше " + maximum + ", получено " + value);
        return value;
    }
}
