/*
 * Communication types keyed by a numeric id. getById returns the constant with that id and throws
 * IllegalArgumentException for an unknown id, such as 5.
 */
package info.telvavo.api.enums;

public enum TypeOfCommunication
{
    UNKNOWN(0),
    BTH(1),
    BLE(2),
    DUAL(3),
    OSC(4);

    private int id;

    TypeOfCommunication(int id)
    {
        this.id = id;
    }

    public static TypeOfCommunication getById(int id)
    {
        for (TypeOfCommunication typeOfCommunication : values())
            if (typeOfCommunication.id == id)
                return typeOfCommunication;

        throw new IllegalArgumentException("Unable to find the type of BTH communication: " + id);
    }
}
