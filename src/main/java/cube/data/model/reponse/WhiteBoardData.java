/*
 * The data part of a whiteboard query answer: the whiteboards found.
 */
package cube.data.model.reponse;

import java.util.List;

import cube.service.whiteboard.model.Whiteboard;

public class WhiteBoardData {

    public List<Whiteboard> whiteboards;
}
