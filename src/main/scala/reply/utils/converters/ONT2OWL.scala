/*
 * Converts a JSON graph of nodes and relations, read from a file, into an OWL ontology saved to
 * another file. main first scans the relations for ids that are the source of an instance-of
 * relation. It then declares the other nodes as classes and turns those ids into individuals,
 * giving each its x and y positions as annotations. A second pass over the relations turns each
 * one into a class assertion, a subclass axiom, or a subclass of an existential restriction, with
 * an optional weight annotation.
 */
package reply.utils.converters

import java.io.File
import java.util

import org.semanticweb.owlapi.model._
import org.semanticweb.owlapi.vocab.OWLRDFVocabulary
import play.api.libs.json._

import scala.io.Source

object ONT2OWL {

  /**
   * Declares the x, y and weight annotation properties with a double range, so the annotations
   * added later refer to declared properties.
   */
  def createEmptyOntology(ontologyPrefix: String) = {
    val ontology = owlOntologyManager createOntology IRI.create(ontologyPrefix)
    Seq(positionXAnnotation, positionYAnnotation, weightAnnotation) foreach { annotationProperty =>
      owlOntologyManager addAxiom (ontology,
        owlDataFactory getOWLDeclarationAxiom annotationProperty)
      owlOntologyManager addAxiom (ontology,
        owlDataFactory getOWLAnnotationPropertyRangeAxiom (annotationProperty, owlDataFactory.getDoubleOWLDatatype.getIRI))
    }
    ontology
  }

  def uriExtractor(namedEntity: JsValue) =
    (namedEntity \ "namespace").as[String] + "#" + (namedEntity \ "name").as[String].replace(' ', '_')

  def main(args: Array[String]): Unit = {

    assert(args.length == 2, "Input and output filenames required")
    val (sourceFileName, destinationFile) = (args(0), new File(args(1)))
    // The ontology IRI uses only the output file's name, not its directory.
    val ontologyPrefix = ontologyBase + destinationFile.getName
    val ontology = createEmptyOntology(ontologyPrefix)

    // Annotates a named object with the node's x and y positions
    def positionsExtractor(namedObject: OWLNamedObject, node: JsValue): Unit = {
      val positionX: OWLLiteral = owlDataFactory getOWLLiteral (node \ "position_x").as[Double]
      val positionY: OWLLiteral = owlDataFactory getOWLLiteral (node \ "position_y").as[Double]
      Seq((positionXAnnotation, positionX), (positionYAnnotation, positionY)) foreach {
        case (ann, value) =>
          owlOntologyManager addAxiom (ontology,
            owlDataFactory getOWLAnnotationAssertionAxiom (ann, namedObject.getIRI, value))
      }
    }

    // Convert source file to JSON
    val source = Source.fromFile(sourceFileName, "UTF-8")
    val sourceOntologyAsText =
      try source
        .getLines()
        .mkString("\n")
      finally source.close()
    val sourceOntologyAsJson = Json parse sourceOntologyAsText

    val nodesArrayAsJson = (sourceOntologyAsJson \ "nodes").as[JsArray].value

    // Nodes that are the source of an "instance of" relation are individuals, the others are classes
    val relations = (sourceOntologyAsJson \ "relations").as[JsArray].value
    // Ids are JSON strings parsed with toInt, so a non-numeric id throws NumberFormatException.
    val individualIds = relations flatMap { relation =>
      if (uriExtractor(relation) == isInstanceOfRelationName)
        Some((relation \ "source_node_id").as[String].toInt)
      else
        None
    } toSet
    // The first half holds the nodes not in individualIds, which become classes; the second half
    // holds the individuals.
    val nodes    = nodesArrayAsJson partition (node => !individualIds.contains((node \ "id").as[String].toInt))
    val classes  = nodes._1 map (node => {
      val owlClass = owlDataFactory getOWLClass IRI.create(uriExtractor(node))
      owlOntologyManager addAxiom (ontology,
        owlDataFactory getOWLDeclarationAxiom owlClass)
      positionsExtractor(owlClass, node)
      ((node \ "id").as[String].toInt, owlClass)
    }) toMap
    // Individuals get no declaration axiom here; only their class assertion in the relation pass
    // mentions them.
    val individuals = nodes._2 map (node => {
      val owlInstance = owlDataFactory getOWLNamedIndividual IRI.create(uriExtractor(node))
      positionsExtractor(owlInstance, node)
      ((node \ "id").as[String].toInt, owlInstance)
    }) toMap

    // Triple addition
    relations foreach (relation => {
      val (src, dst) =
        ((relation \ "source_node_id").as[String].toInt,
          (relation \ "destination_node_id").as[String].toInt)
      val attributes = (relation \ "attributes").as[JsObject]
      val annotations = {
        val annotations = new util.HashSet[OWLAnnotation]()
        // Weight is stored as a string and parsed to a double; without the key the set stays empty
        // and the axiom has no annotations.
        if (attributes.keys.contains("Weight")) {
          val weight = (attributes \ "Weight").as[String].toDouble
          annotations.add(owlDataFactory.getOWLAnnotation(weightAnnotation, owlDataFactory.getOWLLiteral(weight)))
        }
        annotations
      }
      if (uriExtractor(relation) == isInstanceOfRelationName) { // Is instance of
        val classAssertion =
          // classes(dst) and individuals(src) are Map lookups, so an instance-of whose destination
          // is not a class node throws NoSuchElementException.
          owlDataFactory.getOWLClassAssertionAxiom(classes(dst), individuals(src), annotations)
        owlOntologyManager.addAxiom(ontology, classAssertion)
      } else {
        val owlObjectProperty =
          owlDataFactory getOWLObjectProperty IRI.create(uriExtractor(relation))
        // The relation IRI is compared with the standard rdfs:subClassOf IRI; both ends must be
        // class nodes.
        if (uriExtractor(relation) == OWLRDFVocabulary.RDFS_SUBCLASS_OF.getIRI.toString) { // Subclass of
          owlOntologyManager addAxiom (ontology,
            owlDataFactory.getOWLSubClassOfAxiom(classes(src), classes(dst), annotations))
        } else { // Other
          owlOntologyManager addAxiom(ontology,
            owlDataFactory getOWLDeclarationAxiom owlObjectProperty)
          // Any other relation R from A to B becomes A subClassOf (R some B), after R is declared
          // as an object property.
          val someValuesFrom =
            owlDataFactory.getOWLObjectSomeValuesFrom(owlObjectProperty, classes(dst))
          owlOntologyManager addAxiom (ontology,
            owlDataFactory.getOWLSubClassOfAxiom(classes(src), someValuesFrom, annotations))
        }
      }
    })

    // Save ontology
    owlOntologyManager saveOntology (ontology, IRI.create(destinationFile))

  }

}
