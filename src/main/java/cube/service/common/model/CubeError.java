/*
 * An error's numeric code and its text, set by the constructor.
 */
package cube.service.common.model;

public class CubeError {

    public int code;

    public String desc;

    public CubeError(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }
}
