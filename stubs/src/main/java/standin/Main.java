package standin;

/**
 * Starts one stand-in: "classroom" (ClassroomServer) or "cloud" (CloudService); see start.sh.
 */
public class Main {
    public static void main(String[] args) throws Exception {
        String[] ports = java.util.Arrays.copyOfRange(args, 1, args.length);
        if (args[0].equals("classroom")) {
            ClassroomServer.main(ports);
        } else {
            CloudService.main(ports);
        }
    }
}
