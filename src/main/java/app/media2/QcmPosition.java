/*
 * Packs the location of a questionnaire entity into one int and unpacks it again. of classifies
 * the entity as question 0, proposition 1 or comment 2. Any other entity keeps type 0 and index 0.
 */
package app.media2;

import com.quasatro.core.entities.Qcm;

public class QcmPosition {

    public final int entityType;
    public final int qcmIndex;
    public final int entityIndex;
    public final int subIndex;

    public QcmPosition(int qcmIndex, int entityType, int entityIndex, int subIndex) {
        this.qcmIndex = qcmIndex;
        this.entityType = entityType;
        this.entityIndex = entityIndex;
        this.subIndex = subIndex;
    }
    public static QcmPosition of(Qcm qcm, Qcm.QcmEntity entity, int qcmIndex , int subIndex) {
        int entityType = 0;
        int entityIndex = 0;
        if (entity instanceof Qcm.Question) {
            entityIndex = 0;
            entityType = 0;
        } else if (entity instanceof Qcm.Proposition) {
            entityIndex = qcm.indexOfProposition((Qcm.Proposition) entity);
            entityType = 1;
        } else if (entity instanceof Qcm.Comment) {
            entityIndex = qcm.indexOfComment((Qcm.Comment) entity);
            entityType = 2;
        }
        return new QcmPosition(qcmIndex, entityType, entityIndex, subIndex);
    }

    /**
     * Peels off decimal fields from the top. For example, 31205 gives q=3, leaving 1205; then t=1,
     * leaving 205; then i=20 and sub=5.
     */
    public static QcmPosition decode(int encoded) {

        int q = encoded / 10000;
        encoded %= 10000;
        int t = encoded / 1000;
        encoded %= 1000;
        int i = encoded/10;
        encoded %=10;
        return new QcmPosition(q, t, i, encoded);
    }

    /**
     * The round trip only holds for non-negative values with subIndex 0–9, entityIndex 0–99 and
     * entityType 0–9. Outside those ranges the fields overlap.
     */
    public int encode() {
        return qcmIndex * 10000 + entityType * 1000 + entityIndex * 10 + subIndex;
    }


}
