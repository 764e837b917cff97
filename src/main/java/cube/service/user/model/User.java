/*
 * A user identified by nothing but its cubeId.
 */
package cube.service.user.model;

public class User {

    public String cubeId;

    public User(String cubeId) {
        this.cubeId = cubeId;
    }
}
