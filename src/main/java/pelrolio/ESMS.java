package pelrolio;

/**
 * Created as a field by the server; none of its members is used yet.
 */
public class ESMS {
}
