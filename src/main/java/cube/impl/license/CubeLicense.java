package cube.impl.license;

/**
 * The licence handed to each service; the services only keep it.
 */
public class CubeLicense {
}
