/**
 * A named script variable, declared by script command 7. Scripts read and write value by name;
 * flag is its second number. Both are saved with the game.
 */
public final class ScriptVariable {
    String name;
    int value;
    int flag;
}
