// Stand-in for the game client, an outside program that the launcher downloads and starts as
// `java -Dchaotix.… -jar`. It prints the settings that it was given, then exits.
public final class Client {
    public static void main(String[] args) {
        for (final var name : new String[] {
            "chaotix.host", "chaotix.port", "chaotix.update.host", "chaotix.update.port", "chaotix.rsa.modulus"
        }) {
            System.out.println("Client got " + name + "=" + System.getProperty(name));
        }
    }
}
