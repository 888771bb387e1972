/*
 * Contract for error kinds that expose a numeric code and a message.
 */
package info.telvavo.api.interfaces;

public interface ErrorType
{
    int getValue();

    String getDescription();
}
