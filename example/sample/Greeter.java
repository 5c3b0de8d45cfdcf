public class Greeter {

    public static void main(String[] args) {
        //:AUG_CODE: Alice
        //:GEN_CODE_START:
        System.out.println("Hi, nobody");
        //:GEN_CODE_END:

        //:AUG_CODE: Bob
    }
}
