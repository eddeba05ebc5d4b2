package pelrolio;

/**
 * Created as a field by the server and by adv; none of its members is used yet.
 */
public class ESMS {
}
